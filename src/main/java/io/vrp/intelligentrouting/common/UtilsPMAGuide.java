/*
 * Builds a view intent for the guide URL string, so the device's handler for that link displays
 * it.
 */
package io.vrp.intelligentrouting.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.vrp.intelligentrouting.R;

/*
 Opens the operator guide that res/values/settings.xml names.
 */
public class UtilsPMAGuide {

    public static void openPMAGuide(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.operator_guide_url))));
    }
}
