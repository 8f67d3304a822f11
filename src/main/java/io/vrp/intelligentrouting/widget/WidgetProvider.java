package io.vrp.intelligentrouting.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import io.vrp.intelligentrouting.MainActivity;
import io.vrp.intelligentrouting.R;
import io.vrp.intelligentrouting.common.Utils;
import io.vrp.intelligentrouting.db.IRContract;
import io.vrp.intelligentrouting.db.models.LoggingDevice;
import io.vrp.intelligentrouting.track.DeliveryEventActivity;
import io.vrp.intelligentrouting.track.TrackActivity;

/**
 * The App Widget provider.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Called to update all App Widgets associated with this
     * App Widget Provider.
     * @param context   The Context in which this receiver
     *                  is running.
     * @param appWidgetManager A AppWidgetManager object you
     *                can call {@link AppWidgetManager#updateAppWidget}
     *                on.
     * @param appWidgetIds     The appWidgetIds for which an update
     *                is needed.  Note that this
     *                may be all of the AppWidget
     *                instances for this provider, or
     *                just a subset of them.
     * @see AppWidgetProvider
     * @see AppWidgetProvider#onReceive(Context, Intent)
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Rebuilds the whole view for one widget. Both onUpdate and UpdateWidget call this, so the
     * result must not depend on which one called it.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        Intent intent;
        if ("admin".equalsIgnoreCase("driver")) {
            intent = new Intent(context, TrackActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setAction(Intent.ACTION_MAIN);
        // Every widget instance shares request code 10. With FLAG_UPDATE_CURRENT the existing
        // PendingIntent is reused and its extras are replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 10,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.image_view_left_bar, pendingIntent);

        // A null device means none is selected, so the "..." placeholder is shown instead of a
        // name.
        LoggingDevice loggingDevice = Utils.getCurrentLoggingDevice(context);
        if (loggingDevice != null) {
            String informationFull = loggingDevice.getDisplayName() ;
            views.setTextViewText(R.id.widget_name_text, informationFull);
        } else {
            views.setTextViewText(R.id.widget_name_text, "...");
        }

        Intent trackRequestIntent =
                new Intent(context, DeliveryEventActivity.class);
        // The content URI together with ACTION_INSERT opens DeliveryEventActivity to create a new
        // delivery event rather than to view one.
        trackRequestIntent.setData(IRContract.DELIVERY_EVENT_CONTENT_URI);
        trackRequestIntent.setAction(Intent.ACTION_INSERT);
        // Request code 4 differs from the launcher's 10, so the two PendingIntents stay distinct.
        // FLAG_UPDATE_CURRENT keeps the one token that every widget instance holds.
        PendingIntent trackRequestIntentPendingIntent = PendingIntent.getActivity(context, 4, trackRequestIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        views.setOnClickPendingIntent(R.id.fab_image_button,trackRequestIntentPendingIntent );

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
