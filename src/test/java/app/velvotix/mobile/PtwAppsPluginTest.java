/*
 * Checks the PtwApps plugin against a Robolectric package manager seeded with launchable and home
 * activities. It covers listing apps with and without icons, launching, app info and uninstall. It
 * also covers finding and opening another home screen and the settings screens, and turning
 * package broadcasts into appsChanged events that evict cached icons. Calls go through the bridge,
 * and started activities are read back from the shadow activity in the order the calls made them.
 */
package app.velvotix.mobile;

import static app.velvotix.mobile.LauncherFallbackTest.add;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwAppsPluginTest {
    static final String BETA = "com.beta.app";

    /**
     * kv alternates keys and values; each key must be a String, and an odd count throws when the
     * last key has no value.
     */
    static JSObject call(Bridge b, String method, Object... kv) throws Exception {
        JSObject data = new JSObject();
        for (int i = 0; i < kv.length; i += 2) data.put((String) kv[i], kv[i + 1]);
        return AppHost.call(b, "PtwApps", method, data);
    }

    @Test
    public void listsWithAndWithoutIcons() throws Exception {
        add(new ComponentName(BETA, BETA + ".Main"), "beta", Intent.CATEGORY_LAUNCHER);
        // Alpha is marked as a game so that the listing's category field can be checked.
        add(new ComponentName("com.alpha.game", "com.alpha.game.Main"), "Alpha",
                Intent.CATEGORY_LAUNCHER).applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        // Only BETA gets an icon drawable, and the icon calls below depend on that.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(BETA, new ColorDrawable(0xff336699));
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge b = c.get().getBridge();
            JSObject plain = call(b, "getInstalledApps", "withIcons", false);
            JSONArray apps = plain.getJSONArray("apps");
            assertEquals(2, apps.length());
            // Alpha lists first; without withIcons there is no iconBase64, and the app reports
            // itself as the default home here.
            assertEquals("Alpha", apps.getJSONObject(0).getString("label"));
            assertEquals("game", apps.getJSONObject(0).getString("category"));
            assertFalse(apps.getJSONObject(0).has("iconBase64"));
            assertTrue(plain.getBoolean("isDefault"));

            // Giving iconSize alone is enough to get icons; index 1 is BETA, encoded as a PNG data
            // URL.
            JSONObject withIcon = call(b, "getInstalledApps", "iconSize", 48).getJSONArray("apps").getJSONObject(1);
            assertTrue(withIcon.getString("iconBase64").startsWith("data:image/png;base64,"));

            assertEquals(BETA, call(b, "listApps").getJSONArray("apps").getJSONObject(1).getString("packageName"));
            // The names bad and com.absent.app get no entry, so only BETA is returned.
            JSObject icons = call(b, "getIcons", "packages", new JSArray().put(BETA).put("bad").put("com.absent.app"))
                    .getJSObject("icons");
            assertEquals(1, icons.length());
            assertTrue(icons.has(BETA));
        }
    }

    @Test
    public void launchInfoUninstallHomesAndSettings() throws Exception {
        add(new ComponentName(BETA, BETA + ".Main"), "beta", Intent.CATEGORY_LAUNCHER);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge b = c.get().getBridge();
            String self = c.get().getPackageName();
            ShadowActivity sa = shadowOf(c.get());
            // Clears earlier starts so each getNextStartedActivity below matches the call just
            // made.
            sa.clearNextStartedActivities();
            // launchApp takes the package under either package or packageName; the launch method
            // refuses this app's own package as invalid, and an absent package is reported as
            // not_found.
            assertTrue(call(b, "launchApp", "package", BETA).getBoolean("launched"));
            assertEquals(BETA, sa.getNextStartedActivity().getComponent().getPackageName());
            assertEquals("invalid", call(b, "launch", "packageName", self).getString("reason"));
            assertEquals("not_found", call(b, "launchApp", "packageName", "com.absent.app").getString("reason"));
            // App info opens the details settings screen for a package: URI.
            assertTrue(call(b, "openAppInfo", "packageName", BETA).getBoolean("opened"));
            Intent info = sa.getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
            assertEquals(Uri.parse("package:" + BETA), info.getData());
            assertTrue(call(b, "uninstallApp", "package", BETA).getBoolean("started"));
            assertEquals(Intent.ACTION_DELETE, sa.getNextStartedActivity().getAction());
            // An uninstall of this app itself is not started.
            assertFalse(call(b, "uninstallApp", "package", self).getBoolean("started"));

            JSObject def = call(b, "isDefaultLauncher");
            assertTrue(def.getBoolean("isDefault"));
            assertEquals(self, def.getString("homePackage"));
            // With no other home activity there is nothing to open.
            assertFalse(call(b, "openPhoneHome").getBoolean("opened"));
            ComponentName stock = new ComponentName("com.android.launcher3", "com.android.launcher3.Home");
            ComponentName remembered = new ComponentName("com.other.home", "com.other.home.Home");
            add(stock, "Launcher", Intent.CATEGORY_HOME);
            add(remembered, "Other", Intent.CATEGORY_HOME);
            // Without a remembered home the launcher3 home is chosen; once prev_home names the
            // other package, that package wins.
            assertEquals("com.android.launcher3", call(b, "openPhoneHome").getString("package"));
            assertEquals(stock, sa.getNextStartedActivity().getComponent());
            // commit writes synchronously, so the next plugin call already sees prev_home.
            c.get().getSharedPreferences(PtwAppsPlugin.PREFS, 0).edit().putString("prev_home", "com.other.home").commit();
            assertEquals("com.other.home", call(b, "openPhoneHome").getString("package"));
            assertEquals(remembered, sa.getNextStartedActivity().getComponent());

            assertEquals("home", call(b, "openHomeSettings").getString("via"));
            assertEquals("android.settings.HOME_SETTINGS", sa.getNextStartedActivity().getAction());
            assertTrue(call(b, "openPhoneSettings").getBoolean("opened"));
        }
    }

    @Test
    public void packageBroadcastsBecomeAppsChanged() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge b = c.get().getBridge();
            AppHost.Page page = new AppHost.Page(b);
            JSObject listen = new JSObject();
            listen.put("eventName", "appsChanged");
            b.callPluginMethod("PtwApps", "addListener", new PluginCall(page, "PtwApps", "cb-l", "addListener", listen));
            call(b, "isDefaultLauncher"); // replies once addListener has run
            // Cache keys are the package, a bar, a number and the size; the second key's package
            // only shares BETA as a prefix.
            PtwAppsPlugin.ICONS.put(BETA + "|1|96", "a");
            PtwAppsPlugin.ICONS.put(BETA + "x|1|96", "b");
            JSObject added = event(c.get(), page, Intent.ACTION_PACKAGE_ADDED, BETA, false);
            assertEquals(BETA, added.getString("package"));
            assertEquals("added", added.getString("action"));
            // The added event evicts BETA's entry but not the prefixed one, so eviction matches
            // the whole package.
            assertNull(PtwAppsPlugin.ICONS.get(BETA + "|1|96"));
            assertEquals("b", PtwAppsPlugin.ICONS.get(BETA + "x|1|96"));
            // No event is sent when an add is part of a replace, or when the changed package is
            // this app; a replace arrives as changed.
            assertNull(event(c.get(), page, Intent.ACTION_PACKAGE_ADDED, BETA, true));
            assertNull(event(c.get(), page, Intent.ACTION_PACKAGE_CHANGED, c.get().getPackageName(), false));
            assertEquals("removed", event(c.get(), page, Intent.ACTION_PACKAGE_REMOVED, BETA, false).getString("action"));
            assertEquals("changed", event(c.get(), page, Intent.ACTION_PACKAGE_REPLACED, BETA, true).getString("action"));
        }
    }

    static JSObject event(Context ctx, AppHost.Page page, String action, String pkg, boolean replacing) throws Exception {
        // The package rides in a package: URI, the way the system sends it, with EXTRA_REPLACING
        // set either way.
        ctx.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
        // Idling delivers the broadcast and its event; an empty queue yields null, which means no
        // event was sent.
        ShadowLooper.idleMainLooper();
        PluginResult r = page.results.poll();
        return r == null ? null : new JSObject(r.toString());
    }
}
