package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwWidgetHostPluginTest {

    private static AppWidgetProviderInfo provider(String name, String label, int minWidth) {
        AppWidgetProviderInfo p = new AppWidgetProviderInfo();
        p.provider = ComponentName.unflattenFromString(name);
        p.providerInfo = new ActivityInfo();
        p.providerInfo.packageName = p.provider.getPackageName();
        p.providerInfo.name = p.provider.getClassName();
        p.providerInfo.applicationInfo = new ApplicationInfo();
        p.providerInfo.nonLocalizedLabel = label;
        p.minWidth = minWidth;
        p.minHeight = 110;
        return p;
    }

    @Test
    public void gateProvidersAndALayoutRoundTrip() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(c.get()));
            widgets.addInstalledProvider(provider("com.example.weather/.Big", "Weather", 220));
            widgets.addInstalledProvider(provider("com.example.clock/.Clock", "clock", 110));
            widgets.setAllowedToBindAppWidgets(true);

            // off by default: all but status, setEnabled and hide are refused
            JSObject r = AppHost.call(bridge, "PtwWidgetHost", "listProviders", null);
            assertEquals("DISABLED", r.getString("code"));
            assertFalse(r.getJSObject("data").getBool("enabled"));
            AppHost.call(bridge, "PtwWidgetHost", "hide", null);

            assertTrue(AppHost.call(bridge, "PtwWidgetHost", "setEnabled",
                    new JSObject().put("enabled", true)).getBool("enabled"));
            JSONArray providers = AppHost.call(bridge, "PtwWidgetHost", "listProviders", null).getJSONArray("providers");
            assertEquals("clock", providers.getJSONObject(0).getString("label"));
            JSONObject weather = providers.getJSONObject(1);
            assertEquals("com.example.weather/com.example.weather.Big", weather.getString("provider"));
            assertEquals(220 / c.get().getResources().getDisplayMetrics().density,
                    weather.getInt("minWidthDp"), 0.5);

            r = AppHost.call(bridge, "PtwWidgetHost", "addWidget", new JSObject()
                    .put("provider", "com.example.weather/.Big").put("account", " work ")
                    .put("x", 10).put("y", 20).put("width", 200).put("height", 120));
            int id = r.getInteger("id");
            assertTrue(r.getBool("configured"));
            JSObject moved = new JSObject().put("id", id).put("x", 30).put("width", 250);
            AppHost.call(bridge, "PtwWidgetHost", "setLayout", new JSObject().put("account", "work")
                    .put("widgets", new JSArray().put(moved).put(new JSObject().put("id", id + 1).put("x", 1))));
            JSONArray layout = AppHost.call(bridge, "PtwWidgetHost", "getLayout",
                    new JSObject().put("account", "work")).getJSONArray("widgets");
            assertEquals(1, layout.length());
            JSONObject w = layout.getJSONObject(0);
            assertEquals(id, w.getInt("id"));
            assertEquals("Weather", w.getString("label"));
            assertEquals(30, w.getDouble("x"), 0);
            assertEquals(20, w.getDouble("y"), 0);
            assertEquals(250, w.getDouble("width"), 0);
            assertEquals(120, w.getDouble("height"), 0);

            AppHost.call(bridge, "PtwWidgetHost", "show", new JSObject().put("account", "work"));
            ViewGroup content = c.get().findViewById(android.R.id.content);
            ViewGroup layer = content.findViewWithTag("ptw-widget-layer");
            assertEquals(1, layer.getChildCount());
            r = AppHost.call(bridge, "PtwWidgetHost", "getStatus", null);
            assertTrue(r.getBool("shown"));
            assertEquals("work", r.getString("shownAccount"));

            AppHost.call(bridge, "PtwWidgetHost", "removeWidget", new JSObject().put("id", id));
            ShadowLooper.idleMainLooper();
            assertEquals(0, layer.getChildCount());
            assertEquals(0, AppHost.call(bridge, "PtwWidgetHost", "getLayout",
                    new JSObject().put("account", "work")).getJSONArray("widgets").length());

            // off hides the layer, wipes placements and closes the gate again
            AppHost.call(bridge, "PtwWidgetHost", "addWidget", new JSObject().put("provider", "com.example.clock/.Clock"));
            assertFalse(AppHost.call(bridge, "PtwWidgetHost", "setEnabled",
                    new JSObject().put("enabled", false)).getBool("enabled"));
            ShadowLooper.idleMainLooper();
            assertFalse(AppHost.call(bridge, "PtwWidgetHost", "getStatus", null).getBool("shown"));
            assertEquals("DISABLED", AppHost.call(bridge, "PtwWidgetHost", "getLayout", null).getString("code"));
            AppHost.call(bridge, "PtwWidgetHost", "setEnabled", new JSObject().put("enabled", true));
            assertEquals(0, AppHost.call(bridge, "PtwWidgetHost", "getLayout", null).getJSONArray("widgets").length());
        }
    }
}
