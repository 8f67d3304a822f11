/*
 * Static logging helpers that swallow their own exceptions. writeToLog prints an exception's
 * message to Logcat under the caller's class name. writeRemoteMessage inserts a message row for
 * the current user through the content provider, marked as locally updated.
 */
package io.vrp.intelligentrouting.common;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.Common;
import io.vrp.intelligentrouting.db.models.Message;
import io.vrp.intelligentrouting.db.models.User;

import java.util.Date;

public class IRLog {

    public static void writeToLog(Context context, Exception ex) {
        try {
            // A null exception or message is skipped, since Log.d does not accept a null message.
            if (ex != null && ex.getMessage() != null) {
                Log.d(context.getClass().getSimpleName(), ex.getMessage());
            }
        } catch (Exception ex2) {

        }
    }

    public static void writeRemoteMessage(Context context, String tag, String message) {
        try {
            User currentUser = Utils.getCurrentUser(context);
            // Without a current user nothing is written, as the row needs the creator's id.
            if (currentUser != null) {
                Message msg = new Message();
                // The device is identified by the secure ANDROID_ID setting.
                msg.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                msg.setMessage(message);
                msg.setTag(tag);
                msg.setLogTime(new Date());
                msg.setCreatedById(currentUser.getId());
                msg.setSyncState(Common.SyncState.localUpdated);
                msg.setUpdatedAt(new Date());
                context.getContentResolver().insert(IRContract.MESSAGE_CONTENT_URI, msg.getContentValues());
            }
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

}
