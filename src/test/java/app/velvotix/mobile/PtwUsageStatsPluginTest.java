package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.Calendar;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwUsageStatsPluginTest {

    private static void install(Context ctx, String pkg, String label, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        shadowOf(ctx.getPackageManager()).installPackage(p);
    }

    @Test
    public void listsForegroundAppsOnlyWithUsageAccess() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            MainActivity a = c.get();
            Bridge bridge = a.getBridge();
            long end = 1_705_312_800_000L;
            long start = end - 3_600_000L;
            ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) a.getSystemService(Context.USAGE_STATS_SERVICE));
            String[] pkgs = {"com.example.mail", "com.example.brief", a.getPackageName(), "com.example.system", "com.example.maps"};
            long[] times = {600_000, 4_000, 900_000, 800_000, 700_000};
            for (int i = 0; i < pkgs.length; i++) {
                usm.addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                        .setPackageName(pkgs[i]).setFirstTimeStamp(start).setLastTimeStamp(end)
                        .setTotalTimeInForeground(times[i]).build());
            }
            install(a, "com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
            install(a, "com.example.maps", "Maps", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
            JSObject range = new JSObject().put("rangeStart", start).put("rangeEnd", end);

            // MODE_DEFAULT is not a grant
            AppOpsManager appOps = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), a.getPackageName(),
                    AppOpsManager.MODE_DEFAULT);
            assertFalse(AppHost.call(bridge, "PtwUsageStats", "hasUsageAccess", null).getBool("granted"));
            JSObject r = AppHost.call(bridge, "PtwUsageStats", "getUsageStats", range);
            assertFalse(r.getBool("granted"));
            assertEquals(0, r.getJSONArray("apps").length());

            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), a.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            assertTrue(AppHost.call(bridge, "PtwUsageStats", "hasUsageAccess", null).getBool("granted"));
            r = AppHost.call(bridge, "PtwUsageStats", "getUsageStats", range);
            assertTrue(r.getBool("granted"));
            // not this app, not under 5 s, not a system app unless updated; longest first
            JSONArray apps = r.getJSONArray("apps");
            assertEquals(2, apps.length());
            assertEquals("Maps", apps.getJSONObject(0).getString("appName"));
            assertEquals(700_000, apps.getJSONObject(0).getLong("timeInForegroundMs"));
            // a package that cannot be looked up keeps its name as its label
            assertEquals("com.example.mail", apps.getJSONObject(1).getString("appName"));
            assertEquals(600_000, apps.getJSONObject(1).getLong("timeInForegroundMs"));
            assertEquals(start, r.getLong("rangeStart"));

            // without rangeStart the range starts at local midnight
            r = AppHost.call(bridge, "PtwUsageStats", "getUsageStats", new JSObject().put("rangeEnd", end));
            Calendar midnight = Calendar.getInstance();
            midnight.setTimeInMillis(end);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            assertEquals(midnight.getTimeInMillis(), r.getLong("rangeStart"));

            AppHost.call(bridge, "PtwUsageStats", "openUsageAccessSettings", null);
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());
            assertEquals("package:" + a.getPackageName(), opened.getDataString());
        }
    }
}
