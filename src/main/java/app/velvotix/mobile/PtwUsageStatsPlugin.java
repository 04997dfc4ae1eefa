/*
 * Exposes Android usage-access checks and per-app foreground time to the web layer as a Capacitor
 * plugin. A call first checks the GET_USAGE_STATS app op, then queries the system usage statistics
 * for a time range, sorts the apps by foreground time and filters them before resolving.
 * openUsageAccessSettings sends the user to the system screen where this access is granted. The
 * static access check is shared with PtwUsageInsightsPlugin, which calls it without an instance of
 * this class.
 */
package app.velvotix.mobile;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(name = "PtwUsageStats")
public class PtwUsageStatsPlugin extends Plugin {
    private boolean isUsageAccessGranted() {
        return isUsageAccessGranted(getContext());
    }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode, or a missing AppOpsManager, reads as
     * not granted.
     */
    static boolean isUsageAccessGranted(Context ctx) {
        AppOpsManager appOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        int mode;
        // From Android Q on, checkOpNoThrow is deprecated in favour of unsafeCheckOpNoThrow, which
        // performs the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                ctx.getPackageName()
            );
        } else {
            mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                ctx.getPackageName()
            );
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    @PluginMethod
    public void hasUsageAccess(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", isUsageAccessGranted());
        call.resolve(out);
    }

    @PluginMethod
    public void openUsageAccessSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // Tries the screen scoped to this package first; if that intent cannot be started, the
            // catch retries with the generic settings screen.
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception ignored) {
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve();
            } catch (Exception e) {
                // Rejects only when both attempts fail.
                call.reject("Could not open Usage Access settings", e);
            }
        }
    }

    @PluginMethod
    public void getUsageStats(PluginCall call) {
        // Missing access resolves rather than rejects, with granted false, an empty list and no
        // range fields.
        if (!isUsageAccessGranted()) {
            JSObject out = new JSObject();
            out.put("granted", false);
            out.put("apps", new JSArray());
            call.resolve(out);
            return;
        }

        Long requestedEnd = call.getLong("rangeEnd");
        long rangeEnd = requestedEnd != null ? requestedEnd : System.currentTimeMillis();
        Long requestedStart = call.getLong("rangeStart");
        long rangeStart;
        if (requestedStart != null) {
            rangeStart = requestedStart;
        } else {
            // Default to today (local midnight)
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(rangeEnd);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            rangeStart = cal.getTimeInMillis();
        }

        Context ctx = getContext();
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        JSArray apps = new JSArray();

        // Here granted stays true, but the range fields are left out.
        if (usm == null) {
            JSObject out = new JSObject();
            out.put("granted", true);
            out.put("apps", apps);
            call.resolve(out);
            return;
        }

        // Stats for the range are merged into one UsageStats per package, keyed by package name.
        Map<String, UsageStats> statsMap = usm.queryAndAggregateUsageStats(rangeStart, rangeEnd);
        PackageManager pm = ctx.getPackageManager();
        String ourPackage = ctx.getPackageName();

        List<UsageStats> sorted = new ArrayList<>(statsMap.values());
        // Sorted by foreground time, longest first; the loop below only skips items, so the output
        // keeps this order.
        Collections.sort(sorted, (a, b) -> Long.compare(b.getTotalTimeInForeground(), a.getTotalTimeInForeground()));

        for (UsageStats stat : sorted) {
            long timeMs = stat.getTotalTimeInForeground();
            // Apps under 5 seconds are dropped; for example, 4,999 ms is skipped and 5,000 ms is
            // kept.
            if (timeMs < 5_000) continue;

            String packageName = stat.getPackageName();
            // This app itself is never listed.
            if (packageName == null || packageName.equals(ourPackage)) continue;

            String appName = packageName;
            boolean isSystemApp = false;
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
                appName = pm.getApplicationLabel(appInfo).toString();
                // Only preinstalled system apps that have not been updated are excluded. A package
                // that is no longer installed keeps its package name as its label and is still
                // listed.
                isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
            } catch (PackageManager.NameNotFoundException ignored) {}

            if (isSystemApp) continue;

            JSObject app = new JSObject();
            app.put("packageName", packageName);
            app.put("appName", appName);
            app.put("timeInForegroundMs", timeMs);
            apps.put(app);
        }

        // Echoes the range that was actually used, so callers can see the defaults that were
        // filled in.
        JSObject out = new JSObject();
        out.put("granted", true);
        out.put("apps", apps);
        out.put("rangeStart", rangeStart);
        out.put("rangeEnd", rangeEnd);
        call.resolve(out);
    }
}
