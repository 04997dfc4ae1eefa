package app.velvotix.mobile;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** SKELETON: filled by the essential-apps issue. */
public class EssentialAppsWidgetProvider extends AppWidgetProvider {
    static void requestUpdate(Context context) {}
}
