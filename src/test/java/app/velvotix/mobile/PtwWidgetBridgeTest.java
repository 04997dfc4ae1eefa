/*
 * Creates one instance each of the current-task, daily-overview and essential-apps widgets through
 * the AppWidgetManager shadow, then starts MainActivity with a route extra. Data is pushed through
 * the PtwWidgetBridge plugin, and the result is checked by reading text out of each widget's
 * rendered views. It also checks the per-provider counts from widgetStatus, and that the launch
 * route is handed out once and then cleared.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwWidgetBridgeTest {

    private static String text(ShadowAppWidgetManager widgets, int id, int view) {
        // getViewFor gives the view last rendered for that widget id; the target view must be a
        // TextView.
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    @Test
    public void syncsReachTheirWidgetsAndTheRouteIsGivenOnce() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int ct = widgets.createWidget(CurrentTaskWidgetProvider.class, R.layout.widget_current_task_small);
        int day = widgets.createWidget(DailyOverviewWidgetProvider.class, R.layout.widget_daily_overview_small);
        int ea = widgets.createWidget(EssentialAppsWidgetProvider.class, R.layout.widget_essential_apps_small);
        // The ptw_route extra on the launch intent becomes the pending route read at the end.
        Intent routed = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ptw_route", "daily");
        try (ActivityController<MainActivity> c = AppHost.start(routed)) {
            Bridge bridge = c.get().getBridge();
            AppHost.call(bridge, "PtwWidgetBridge", "syncCurrentTask",
                    new JSObject("{\"hasTask\":true,\"name\":\"Write\"}"));
            assertEquals("Write", text(widgets, ct, R.id.ct_name));
            AppHost.call(bridge, "PtwWidgetBridge", "syncDailyOverview",
                    new JSObject("{\"rows\":[{\"name\":\"Run\",\"completed\":true},{\"name\":\"Read\"}]}"));
            // One of the two rows has completed set to true, and the row without the field counts
            // as not done, giving 1/2.
            assertEquals("1/2", text(widgets, day, R.id.do_count));
            JSObject r = AppHost.call(bridge, "PtwWidgetBridge", "syncEssentialApps",
                    new JSObject("{\"apps\":[{\"name\":\"Maps\",\"pkg\":\"com.example.maps\"}]}"));
            assertEquals(1, r.getInt("count"));
            assertEquals("Maps", text(widgets, ea, R.id.ea_lbl1));
            r = AppHost.call(bridge, "PtwWidgetBridge", "syncEssentialApps", new JSObject());
            // An object with neither folders nor apps is rejected; the message is checked within
            // the result's string form.
            assertTrue(r.toString(), r.toString().contains("folders or apps is required"));

            r = AppHost.call(bridge, "PtwWidgetBridge", "widgetStatus", null);
            // Each count is one because one widget per provider was created above.
            assertEquals(1, r.getInt("currentTask"));
            assertEquals(1, r.getInt("dailyOverview"));
            assertEquals(1, r.getInt("essentialApps"));

            r = AppHost.call(bridge, "PtwWidgetBridge", "getPendingRoute", null);
            assertEquals("daily", r.getString("route"));
            // The route is consumed by the first read, so the second read returns a JSON null.
            r = AppHost.call(bridge, "PtwWidgetBridge", "getPendingRoute", null);
            assertTrue(r.isNull("route"));
        }
    }
}
