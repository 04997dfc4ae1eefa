package app.velvotix.mobile;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Usage Insights: reads raw UsageEvents (foreground / background, plus
 * screen-off and shutdown markers) and aggregates them ON THE DEVICE into
 * per-app launch counts, foreground time, last-used, and launch patterns by
 * hour-of-day and weekday/weekend. Nothing here uploads anything — the web
 * layer only ever receives the aggregate this plugin resolves.
 *
 *   - Consent: usage insights are OFF until setEnabled is called with a
 *     consent version ≥ CONSENT_VERSION_REQUIRED; getStatus() reports it.
 *   - Retention: nothing is stored here — each query reads only the
 *     requested window.
 */
@CapacitorPlugin(name = "PtwUsageInsights")
public class PtwUsageInsightsPlugin extends Plugin {
    /** Lowest consent-screen version that turns usage insights on. */
    static final int CONSENT_VERSION_REQUIRED = 1;
    static final String PREFS = "ptw_usage_insights";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean enabled() {
        // Both the flag and a stored consent version are needed. Turning off keeps consentVersion
        // stored, so turning on again still goes through setEnabled with a version.
        return prefs().getBoolean("enabled", false) && prefs().getInt("consentVersion", 0) >= CONSENT_VERSION_REQUIRED;
    }

    private JSObject statusJson() {
        boolean granted = PtwUsageStatsPlugin.isUsageAccessGranted(getContext());
        JSObject o = new JSObject();
        o.put("available", true);
        o.put("enabled", enabled());
        o.put("consentVersion", prefs().getInt("consentVersion", 0));
        o.put("consentVersionRequired", CONSENT_VERSION_REQUIRED);
        o.put("accessGranted", granted);
        // Active only when the local gate is on and the system has granted Usage Access. Either
        // one alone still returns empty data.
        o.put("active", enabled() && granted);
        o.put("retentionNote",
                "Android keeps usage events for about a week; Plan To Win stores none of them here.");
        return o;
    }

    @PluginMethod
    public void getStatus(PluginCall call) { call.resolve(statusJson()); }

    /** Flip the local gate. Turning ON requires the consent version (≥ required);
     *  turning OFF always succeeds. */
    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing or null "enabled" counts as off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        if (on) {
            Integer version = call.getInt("consentVersion");
            // An absent version is rejected too, so "enabled" is never stored as true without a
            // consent version.
            if (version == null || version < CONSENT_VERSION_REQUIRED) {
                call.reject("consent required: pass the consentVersion of the consent screen the person agreed to");
                return;
            }
            prefs().edit()
                    .putBoolean("enabled", true)
                    .putInt("consentVersion", version)
                    .putLong("consentAt", System.currentTimeMillis())
                    .apply();
        } else {
            prefs().edit().putBoolean("enabled", false).apply();
        }
        call.resolve(statusJson());
    }

    /** Open the system Usage Access settings and resolve the current status
     *  plus whether the settings screen could be opened. */
    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Even the settings screen stays closed until consent is given.
        if (!enabled()) {
            call.reject("turn usage insights on first (setEnabled with the person's consent)");
            return;
        }
        Context ctx = getContext();
        boolean opened = true;
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The package-scoped URI is tried first. If that start throws, the catch retries with
            // the plain Usage Access list.
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            // Needed when an activity is started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {
            try {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            } catch (Exception e) {
                // Failing to open still resolves with the status, just with opened false.
                opened = false;
            }
        }
        JSObject o = statusJson();
        o.put("opened", opened);
        call.resolve(o);
    }

    /** Read raw foreground/background, screen-off and shutdown events for
     *  [sinceMs, untilMs]. Returns empty if the usage stats service or its
     *  events are unavailable. */
    private List<UsageAggregator.Ev> readEvents(long sinceMs, long untilMs) {
        List<UsageAggregator.Ev> out = new ArrayList<>();
        UsageStatsManager usm = (UsageStatsManager) getContext().getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return out;
        UsageEvents evs = usm.queryEvents(sinceMs, untilMs);
        if (evs == null) return out;
        UsageEvents.Event ev = new UsageEvents.Event();
        while (evs.hasNextEvent()) {
            evs.getNextEvent(ev);
            int type = ev.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                // Foreground goes on as RESUMED and background as PAUSED. Every other event type is
                // dropped except the two markers below.
                out.add(new UsageAggregator.Ev(ev.getPackageName(), UsageAggregator.RESUMED,
                        ev.getTimeStamp()));
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                out.add(new UsageAggregator.Ev(ev.getPackageName(), UsageAggregator.PAUSED,
                        ev.getTimeStamp()));
            } else if (type == UsageAggregator.SCREEN_OFF || type == UsageAggregator.SHUTDOWN) {
                // Screen-off and shutdown markers, passed on without a package.
                out.add(new UsageAggregator.Ev(null, type, ev.getTimeStamp()));
            }
        }
        return out;
    }

    /**
     * Resolves rather than rejects, with empty apps and launches beside the status, so the reply
     * has the same shape whether or not insights are active. Returns false so the caller stops.
     */
    private boolean gate(PluginCall call) {
        if (!enabled() || !PtwUsageStatsPlugin.isUsageAccessGranted(getContext())) {
            JSObject o = statusJson();
            o.put("apps", new JSArray());
            o.put("launches", new JSArray());
            call.resolve(o);
            return false;
        }
        return true;
    }

    /**
     * Per-app summary for a time window; times go out as epoch ms plus this
     * device's current zone offset.
     * In:  fromMs?, toMs?, max? (default 40, 1..200), hourBuckets? (default true)
     * Out: status + fromMs, toMs, tzOffsetMinutes,
     *      apps[ { package, label, launchable, launches, foregroundMinutes,
     *              lastUsedAt,
     *              launchesByHour[24], foregroundMinutesByHour[24],   // omitted when hourBuckets=false
     *              weekday:{launches, foregroundMinutes},
     *              weekend:{launches, foregroundMinutes},
     *              byBucket:{ wd:{…}, we:{…} } } ].
     */
    @PluginMethod
    public void getTopApps(PluginCall call) {
        if (!gate(call)) return;
        long now = System.currentTimeMillis();
        Long fromArg = call.getLong("fromMs");
        Long toArg = call.getLong("toMs");
        long to = toArg != null ? toArg : now;
        // The default window is the 7 days (604,800,000 ms) before `to`.
        long from = fromArg != null ? fromArg : to - 7L * 24 * 60 * 60 * 1000;
        // Only an explicit false drops the hourly arrays. Null or absent keeps them.
        boolean hours = !Boolean.FALSE.equals(call.getBoolean("hourBuckets", true));

        UsageAggregator.Result agg = UsageAggregator.aggregate(
                readEvents(from, to), from, to, TimeZone.getDefault());
        Integer maxN = call.getInt("max");
        // Clamped to 1..200, so 0 becomes 1 and 500 becomes 200.
        int max = maxN != null ? Math.max(1, Math.min(200, maxN)) : 40;
        PackageManager pm = getContext().getPackageManager();

        JSArray apps = new JSArray();
        for (UsageAggregator.AppUse u : UsageAggregator.top(agg, max)) {
            JSObject o = new JSObject();
            o.put("package", u.pkg);
            String label = u.pkg;
            boolean launchable = false;
            try {
                // A package that can't be looked up keeps its package name as label, with
                // launchable false.
                ApplicationInfo ai = pm.getApplicationInfo(u.pkg, 0);
                label = String.valueOf(pm.getApplicationLabel(ai));
                launchable = pm.getLaunchIntentForPackage(u.pkg) != null;
            } catch (Exception ignored) {}
            o.put("label", label);
            o.put("launchable", launchable);
            o.put("launches", u.launches);
            // Minutes, rounded to 2 places.
            o.put("foregroundMinutes", Math.round(u.foregroundMs / 600.0) / 100.0);
            o.put("lastUsedAt", u.lastUsedAt);
            JSObject wd = new JSObject();
            wd.put("launches", u.weekdayLaunches);
            // ms / 600 gives hundredths of a minute. For example, 125,000 ms → 208.33 → 208 → 2.08
            // minutes.
            wd.put("foregroundMinutes", Math.round(u.weekdayMs / 600.0) / 100.0);
            o.put("weekday", wd);
            JSObject we = new JSObject();
            we.put("launches", u.weekendLaunches);
            we.put("foregroundMinutes", Math.round(u.weekendMs / 600.0) / 100.0);
            o.put("weekend", we);
            JSObject buckets = new JSObject();
            for (int cls = 0; cls < 2; cls++) {
                JSObject b = new JSObject();
                // Five buckets per class, named by UsageAggregator.BUCKETS. Class 0 is weekday and
                // class 1 is weekend.
                for (int bi = 0; bi < UsageAggregator.BUCKETS.length; bi++) b.put(UsageAggregator.BUCKETS[bi], u.launchesByBucket[cls][bi]);
                buckets.put(cls == 0 ? "wd" : "we", b);
            }
            o.put("byBucket", buckets);
            if (hours) {
                JSArray launchesByHour = new JSArray();
                JSArray minutesByHour = new JSArray();
                for (int h = 0; h < 24; h++) {
                    launchesByHour.put(u.launchesByHour[h]);
                    minutesByHour.put(Double.valueOf(Math.round(u.foregroundMsByHour[h] / 600.0) / 100.0));
                }
                o.put("launchesByHour", launchesByHour);
                o.put("foregroundMinutesByHour", minutesByHour);
            }
            apps.put(o);
        }
        JSObject out = statusJson();
        out.put("fromMs", from);
        out.put("toMs", to);
        // This is the offset in effect at the window's end. For example, UTC+5:30 gives 330.
        out.put("tzOffsetMinutes", TimeZone.getDefault().getOffset(to) / 60000);
        out.put("apps", apps);
        call.resolve(out);
    }

    /**
     * The plain launch list for a window, capped.
     * In:  sinceMs?, untilMs?, max? (default 500, cap 500)
     * Out: status + launches[ { package, at, bucket, day } ], truncated (cap
     *      hit), until (time of the first launch left out when truncated,
     *      else the window's end).
     */
    @PluginMethod
    public void getLaunches(PluginCall call) {
        if (!gate(call)) return;
        long now = System.currentTimeMillis();
        Long sinceArg = call.getLong("sinceMs");
        Long untilArg = call.getLong("untilMs");
        long until = untilArg != null ? untilArg : now;
        long since = sinceArg != null ? sinceArg : until - 24L * 60 * 60 * 1000;
        Integer maxN = call.getInt("max");
        // The default and the cap are both 500. 0 becomes 1.
        int max = maxN != null ? Math.max(1, Math.min(500, maxN)) : 500;

        UsageAggregator.Result agg = UsageAggregator.aggregate(
                readEvents(since, until), since, until, TimeZone.getDefault());
        JSArray launches = new JSArray();
        boolean truncated = false;
        int n = 0;
        Iterator<UsageAggregator.Launch> it = agg.launches.iterator();
        while (it.hasNext()) {
            UsageAggregator.Launch l = it.next();
            // Once the cap is hit, until becomes the time of the first launch not returned.
            if (n >= max) {
                truncated = true;
                until = l.at;
                break;
            }
            JSObject o = new JSObject();
            o.put("package", l.pkg);
            o.put("at", l.at);
            o.put("bucket", l.bucket);
            o.put("day", l.day);
            launches.put(o);
            n++;
        }
        JSObject out = statusJson();
        out.put("launches", launches);
        out.put("truncated", truncated);
        out.put("until", until);
        call.resolve(out);
    }
}
