/*
 * Exercises the PtwWidgetHost plugin, which hosts other apps' widgets in a layer over
 * MainActivity's content, using providers faked through the AppWidgetManager shadow. Every call
 * goes through the bridge field, which each test must assign first. The first test shows that a
 * pending addWidget or picker choice waits for the configure result on the home instance, even
 * after a second instance forwarded its route. The second test covers the enabled gate, provider
 * listing, per-account layouts, the shown layer and wiping on disable.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwWidgetHostPluginTest {
    private Bridge bridge;

    private JSObject call(String method, JSObject data) throws Exception {
        // This relies on the bridge field, which is null until the test assigns it.
        return AppHost.call(bridge, "PtwWidgetHost", method, data);
    }

    private static AppWidgetProviderInfo provider(String name, String label) {
        // A minimal provider record: its label is the non-localized label, and its minWidth of 220
        // is in pixels, later reported in dp.
        AppWidgetProviderInfo p = new AppWidgetProviderInfo();
        p.provider = ComponentName.unflattenFromString(name);
        p.providerInfo = new ActivityInfo();
        p.providerInfo.applicationInfo = new ApplicationInfo();
        p.providerInfo.nonLocalizedLabel = label;
        p.minWidth = 220;
        return p;
    }

    @Test
    public void aConfigureResultReachesTheHomeInstanceAfterAForwardedStart() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))) {
            bridge = c.get().getBridge();
            // a widget tap starts a second instance, which hands its route to this one and ends
            AppHost.start(new Intent(c.get(), MainActivity.class).putExtra("ptw_route", "daily")).close();
            AppWidgetProviderInfo p = provider("com.example.weather/.Big", "Weather");
            // A configure component means adding this provider needs the configure step before it
            // counts as configured.
            p.configure = ComponentName.unflattenFromString("com.example.weather/.Setup");
            shadowOf(AppWidgetManager.getInstance(c.get())).addInstalledProvider(p);
            shadowOf(AppWidgetManager.getInstance(c.get())).setAllowedToBindAppWidgets(true);
            call("setEnabled", new JSObject().put("enabled", true));
            AppHost.Page page = new AppHost.Page(bridge);
            ((PtwWidgetHostPlugin) bridge.getPlugin("PtwWidgetHost").getInstance()).addWidget(new PluginCall(
                    page, "PtwWidgetHost", "cb-add", "addWidget", new JSObject().put("provider", p.provider.flattenToString())));
            // This delivers the configure activity's OK result to the home instance, which must
            // resolve the pending call with configured true.
            c.get().onActivityResult(PtwWidgetHostPlugin.REQ_CONFIGURE, Activity.RESULT_OK, null);
            assertTrue(String.valueOf(page.results.peek()), String.valueOf(page.results.peek()).contains("\"configured\":true"));

            // a provider picked from the list is placed only after its configure step
            call("openPicker", null);
            ShadowLooper.idleMainLooper();
            // The first item is the only installed provider; the shown dialog only exists after
            // the main looper has run the posted picker.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            // The picked widget is not placed yet, so the layout still holds only the first one
            // until its configure result comes in.
            assertEquals(1, call("getLayout", null).getJSONArray("widgets").length());
            c.get().onActivityResult(PtwWidgetHostPlugin.REQ_CONFIGURE, Activity.RESULT_OK, null);
            assertEquals(2, call("getLayout", null).getJSONArray("widgets").length());
        }
    }

    @Test
    public void gateProvidersAndALayoutRoundTrip() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            bridge = c.get().getBridge();
            AppWidgetManager manager = AppWidgetManager.getInstance(c.get());
            shadowOf(manager).addInstalledProvider(provider("com.example.weather/.Big", "Weather"));
            shadowOf(manager).addInstalledProvider(provider("com.example.clock/.Clock", "clock"));
            shadowOf(manager).setAllowedToBindAppWidgets(true);
            // Placements are kept per account; this object selects the work account for getLayout
            // and show.
            JSObject work = new JSObject().put("account", "work");

            // off by default: all but status, setEnabled and hide are refused
            assertEquals("DISABLED", call("listProviders", null).getString("code"));
            assertTrue(call("setEnabled", new JSObject().put("enabled", true)).getBool("enabled"));
            JSONArray providers = call("listProviders", null).getJSONArray("providers");
            // clock comes before Weather, an order a case-sensitive label sort would reverse.
            assertEquals("clock", providers.getJSONObject(0).getString("label"));
            // The short .Big form is expanded by ComponentName to the fully qualified class.
            assertEquals("com.example.weather/com.example.weather.Big", providers.getJSONObject(1).getString("provider"));
            // minWidthDp is the 220 px divided by display density, with a 0.5 tolerance for
            // rounding.
            assertEquals(220 / c.get().getResources().getDisplayMetrics().density,
                    providers.getJSONObject(1).getInt("minWidthDp"), 0.5);

            JSObject r = call("addWidget", new JSObject().put("provider", "com.example.weather/.Big")
                    .put("account", " work ").put("x", 10).put("y", 20).put("width", 200).put("height", 120));
            int id = r.getInteger("id");
            assertTrue(r.getBool("configured"));
            // unknown ids are ignored, missing fields keep their values
            call("setLayout", new JSObject().put("account", "work").put("widgets", new JSArray()
                    .put(new JSObject().put("id", id).put("x", 30).put("width", 250))
                    .put(new JSObject().put("id", id + 1).put("x", 1))));
            JSONArray layout = call("getLayout", work).getJSONArray("widgets");
            assertEquals(1, layout.length());
            JSONObject w = layout.getJSONObject(0);
            assertEquals("Weather", w.getString("label"));
            assertEquals("30.0 20.0 250.0 120.0", w.getDouble("x") + " " + w.getDouble("y") + " "
                    + w.getDouble("width") + " " + w.getDouble("height"));

            call("show", work);
            // The layer is found by its tag under the activity's content view.
            ViewGroup layer = c.get().findViewById(android.R.id.content).findViewWithTag("ptw-widget-layer");
            assertEquals(1, layer.getChildCount());
            assertEquals("work", call("getStatus", null).getString("shownAccount"));
            // a layer taken off the screen is built anew with its widgets
            ((ViewGroup) layer.getParent()).removeView(layer);
            call("show", work);
            layer = c.get().findViewById(android.R.id.content).findViewWithTag("ptw-widget-layer");
            assertEquals(1, layer.getChildCount());
            call("removeWidget", new JSObject().put("id", id));
            // Removing the view is posted to the main thread, so the looper must run before the
            // layer's children are counted.
            ShadowLooper.idleMainLooper();
            assertEquals(0, layer.getChildCount());
            assertEquals(0, call("getLayout", work).getJSONArray("widgets").length());

            // off hides the layer, wipes placements and closes the gate again
            call("addWidget", new JSObject().put("provider", "com.example.clock/.Clock"));
            // Null data counts as turning the host off.
            call("setEnabled", null);
            ShadowLooper.idleMainLooper();
            assertFalse(call("getStatus", null).getBool("shown"));
            assertEquals("DISABLED", call("getLayout", null).getString("code"));
            call("setEnabled", new JSObject().put("enabled", true));
            // After re-enabling, the clock widget added before disabling is gone, so the layout is
            // empty.
            assertEquals(0, call("getLayout", null).getJSONArray("widgets").length());
        }
    }
}
