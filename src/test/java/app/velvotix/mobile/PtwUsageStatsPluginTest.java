/*
 * Runs the PtwUsageStats plugin through a Capacitor bridge hosted by MainActivity under
 * Robolectric. The test seeds the UsageStatsManager shadow with five records and registers package
 * records for some of them. It flips the usage-stats app-op from default to allowed and checks
 * that data is returned only after the grant. It then checks the filtering and order of the apps
 * list and the settings intent opened by openUsageAccessSettings.
 */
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

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwUsageStatsPluginTest {

    @Test
    public void listsForegroundAppsOnlyWithUsageAccess() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            MainActivity a = c.get();
            Bridge bridge = a.getBridge();
            // Every record spans the minute before end, and the query covers the hour before end,
            // so all five records fall inside the range.
            long end = 1_705_312_800_000L;
            String[] pkgs = {"com.example.mail", "com.example.brief", a.getPackageName(), "com.example.system", "com.example.maps"};
            // These values run parallel to pkgs. This app's own package gets the largest time,
            // 900_000, so its absence from the result can only come from its being this app. The
            // 4_000 ms entry sits under the 5 s cut.
            long[] times = {600_000, 4_000, 900_000, 800_000, 700_000};
            // A zero flag means the package is never installed below, so PackageManager cannot
            // look it up. FLAG_SYSTEM alone marks a plain system app, while adding
            // FLAG_UPDATED_SYSTEM_APP marks one that still counts.
            int[] flags = {0, 0, 0, ApplicationInfo.FLAG_SYSTEM, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP};
            for (int i = 0; i < pkgs.length; i++) {
                shadowOf((UsageStatsManager) a.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                        UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkgs[i])
                        .setFirstTimeStamp(end - 60_000).setLastTimeStamp(end).setTotalTimeInForeground(times[i]).build());
                if (flags[i] == 0) continue;
                PackageInfo p = new PackageInfo();
                p.packageName = pkgs[i];
                p.applicationInfo = new ApplicationInfo();
                p.applicationInfo.packageName = pkgs[i];
                p.applicationInfo.nonLocalizedLabel = "Label " + i;
                p.applicationInfo.flags = flags[i];
                shadowOf(a.getPackageManager()).installPackage(p);
            }
            JSObject range = new JSObject().put("rangeStart", end - 3_600_000).put("rangeEnd", end);

            // MODE_DEFAULT is not a grant
            AppOpsManager appOps = (AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE);
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), a.getPackageName(),
                    AppOpsManager.MODE_DEFAULT);
            // Without a grant, both calls still resolve rather than reject: granted is false and
            // apps is an empty array.
            assertFalse(AppHost.call(bridge, "PtwUsageStats", "hasUsageAccess", null).getBool("granted"));
            JSObject r = AppHost.call(bridge, "PtwUsageStats", "getUsageStats", range);
            assertFalse(r.getBool("granted"));
            assertEquals(0, r.getJSONArray("apps").length());

            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), a.getPackageName(),
                    AppOpsManager.MODE_ALLOWED);
            r = AppHost.call(bridge, "PtwUsageStats", "getUsageStats", range);
            assertTrue(r.getBool("granted"));
            // not this app, not under 5 s, not a system app unless updated; longest first
            JSONArray apps = r.getJSONArray("apps");
            // Traced over the five records: this app, the 4 s brief and the non-updated system app
            // drop out. That leaves maps at 700_000 and mail at 600_000, with maps first because
            // the list is sorted by time in the foreground, descending.
            assertEquals(2, apps.length());
            assertEquals("Label 4", apps.getJSONObject(0).getString("appName"));
            assertEquals(700_000, apps.getJSONObject(0).getLong("timeInForegroundMs"));
            // a package that cannot be looked up keeps its name as its label
            assertEquals("com.example.mail", apps.getJSONObject(1).getString("appName"));

            AppHost.call(bridge, "PtwUsageStats", "openUsageAccessSettings", null);
            // The intent is read from the application's shadow; its data URI is package: followed
            // by this app's package name.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened.getAction());
            assertEquals("package:" + a.getPackageName(), opened.getDataString());
        }
    }
}
