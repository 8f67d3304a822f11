/*
 * Refreshes every placed instance of WidgetProvider on demand by looking up their IDs through
 * AppWidgetManager and rebuilding each one with WidgetProvider.updateAppWidget.
 */
package io.vrp.intelligentrouting.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class UpdateWidget {
    public static void updateWidget(Context context) {
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // When no widget is placed, the ID array is empty and nothing is updated.
        for (int widgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {
            WidgetProvider.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId);
        }
    }
}
