package app.velvotix.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Pure, Android-free aggregation core for Screen Time. Turns a list of package-level foreground
 * transitions into per-app foreground time (with local-hour attribution), launch counts (real
 * launches / recent-tasks re-foregrounds / system-transient noise filtered out), and day-typed
 * launch-by-hour-by-bucket data. All math runs in the given time zone.
 */
final class UsageAggregator {

    /** Package-level transition; only RESUMED/PAUSED/SCREEN_OFF/SHUTDOWN types matter here. */
    static final class Ev {
        final String pkg;
        final int type;
        final long t;
        Ev(String pkg, int type, long t) { this.pkg = pkg; this.type = type; this.t = t; }
    }

    // UsageEvents constants (pinned so the pure core needs no Android import).
    static final int RESUMED = 1;      // MOVE_TO_FOREGROUND
    static final int PAUSED = 2;       // MOVE_TO_BACKGROUND
    static final int SCREEN_OFF = 16;
    static final int SHUTDOWN = 26;

    /** Cap a single foreground segment so a missed transition can't credit hours. */
    static final long MAX_SEGMENT_MS = 4L * 60 * 60 * 1000;
    /** A return to a package within this long of its previous resume is not counted as a new
     *  launch. */
    static final long SAME_APP_MS = 5_000;
    /** A RESUMED arriving within this after the app JUST paused is an activity-restart blip (IME,
     *  permission dialog) when nothing else took the foreground in between. */
    static final long ACTIVITY_SWITCH_MS = 1_500;

    /** Transient system surfaces: resuming one ends the open segment, but they never count as
     *  usage or launches and never appear in the app list. */
    static final Set<String> NEVER = new HashSet<>(Arrays.asList(
        "app.velvotix.mobile",
        "android",
        "com.android.systemui",
        "com.android.launcher", "com.android.launcher3",
        "com.google.android.apps.nexuslauncher", "com.sec.android.app.launcher", "com.miui.home",
        "com.google.android.permissioncontroller", "com.android.permissioncontroller",
        "com.google.android.packageinstaller", "com.android.packageinstaller",
        "com.google.android.inputmethod.latin", "com.android.inputmethod.latin",
        "com.samsung.android.honeyboard", "com.touchtype.swiftkey",
        "com.android.settings.intelligence"
    ));

    /**
     * Order is the column index of launchesByBucket, found with indexOf, so reordering changes
     * stored positions.
     */
    static final String[] BUCKETS = {"morning", "midday", "afternoon", "evening", "night"};

    private UsageAggregator() {}

    /** Maps a local hour to its time-of-day bucket. Both boundaries inclusive-start, exclusive-end. */
    static String bucketOfHour(int hour) {
        if (hour >= 5 && hour < 11) return "morning";
        if (hour >= 11 && hour < 14) return "midday";
        if (hour >= 14 && hour < 18) return "afternoon";
        if (hour >= 18 && hour < 22) return "evening";
        // night covers 22:00 to 04:59, wrapping past midnight.
        return "night";
    }

    /** Missing, empty and NEVER packages are not tracked. */
    private static boolean skipped(String pkg) {
        return pkg == null || pkg.isEmpty() || NEVER.contains(pkg);
    }

    static final class AppUse {
        String pkg;
        long foregroundMs;
        final int[] launchesByHour = new int[24];
        final long[] foregroundMsByHour = new long[24];
        /**
         * Row 0 is weekday and row 1 is weekend; the columns follow BUCKETS order.
         */
        final int[][] launchesByBucket = new int[2][BUCKETS.length];   // [weekend][bucket]
        int launches;
        int weekdayLaunches;
        int weekendLaunches;
        long weekdayMs;
        long weekendMs;
        long lastUsedAt;
    }

    static final class Launch {
        final String pkg; final long at; final String bucket; final String day; // day = "wd"|"we"
        Launch(String pkg, long at, String bucket, String day) {
            this.pkg = pkg; this.at = at; this.bucket = bucket; this.day = day;
        }
    }

    static final class Result {
        final Map<String, AppUse> apps = new LinkedHashMap<>();
        /**
         * Ascending only when the input events are, since launches are appended in event order.
         */
        final List<Launch> launches = new ArrayList<>();   // ascending by ts
    }

    /** Aggregates events (ascending) over [fromMs,toMs] in zone. Skipped packages are not tracked. */
    static Result aggregate(List<Ev> events, long fromMs, long toMs, TimeZone zone) {
        final Result r = new Result();
        // Set on every tracked resume, counted or not, so repeated quick returns keep extending
        // the suppression.
        final Map<String, Long> lastRealLaunchAt = new HashMap<>();
        String pausedPkg = null;
        long pausedAt = 0;
        String openPkg = null;
        long openStart = 0;

        for (final Ev e : events) {
            // Events outside the window are ignored entirely, so a segment opened before fromMs is
            // never credited.
            if (e.t < fromMs || e.t > toMs) continue;
            switch (e.type) {
                case RESUMED: {
                    if (skipped(e.pkg)) {
                        // A system surface closes the open segment and clears the pause. A return
                        // right after it is not a bounceback, though SAME_APP_MS can still
                        // suppress it.
                        if (openPkg != null) { addSegment(r, openPkg, openStart, e.t, zone); openPkg = null; }
                        pausedPkg = null;
                        break;
                    }
                    // A repeated resume of the open package neither splits the segment nor counts
                    // as a launch.
                    if (openPkg != null && openPkg.equals(e.pkg)) break; // same-app noise
                    // Switching apps without a PAUSED closes the previous segment at this resume.
                    if (openPkg != null) addSegment(r, openPkg, openStart, e.t, zone);

                    // True only if this package was the last one paused and nothing resumed since,
                    // because every resume clears pausedPkg.
                    final boolean bouncebackImmediate =
                        e.pkg.equals(pausedPkg) && (e.t - pausedAt) < ACTIVITY_SWITCH_MS;
                    final Long prev = lastRealLaunchAt.get(e.pkg);
                    final boolean recentReturn = prev != null && (e.t - prev) < SAME_APP_MS;

                    if (!bouncebackImmediate && !recentReturn) addLaunch(r, e.pkg, e.t, zone);
                    lastRealLaunchAt.put(e.pkg, e.t);
                    openPkg = e.pkg; openStart = e.t;
                    pausedPkg = null;
                    break;
                }
                case PAUSED: {
                    // A pause of any package other than the open one is ignored.
                    if (openPkg != null && openPkg.equals(e.pkg)) {
                        addSegment(r, openPkg, openStart, e.t, zone);
                        pausedPkg = e.pkg; pausedAt = e.t;
                        openPkg = null;
                    }
                    break;
                }
                case SCREEN_OFF:
                case SHUTDOWN: {
                    if (openPkg != null) { addSegment(r, openPkg, openStart, e.t, zone); openPkg = null; }
                    pausedPkg = null;
                    break;
                }
                default: break; // other event types: no state here
            }
        }
        // A segment still open runs to toMs, subject to the MAX_SEGMENT_MS cap.
        if (openPkg != null) addSegment(r, openPkg, openStart, toMs, zone);
        return r;
    }

    private static AppUse use(Result r, String pkg) {
        AppUse a = r.apps.get(pkg);
        if (a == null) { a = new AppUse(); a.pkg = pkg; r.apps.put(pkg, a); }
        return a;
    }

    private static void addLaunch(Result r, String pkg, long at, TimeZone zone) {
        final Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(at);
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final boolean we = isWeekend(c);
        final AppUse a = use(r, pkg);
        a.launches++;
        a.launchesByHour[hour]++;
        a.lastUsedAt = Math.max(a.lastUsedAt, at);
        if (we) a.weekendLaunches++; else a.weekdayLaunches++;
        final String bucket = bucketOfHour(hour);
        a.launchesByBucket[we ? 1 : 0][Arrays.asList(BUCKETS).indexOf(bucket)]++;
        r.launches.add(new Launch(pkg, at, bucket, we ? "we" : "wd"));
    }

    private static boolean isWeekend(Calendar c) {
        final int d = c.get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    private static void addSegment(Result r, String pkg, long start, long end, TimeZone zone) {
        // Zero or negative lengths credit nothing and do not touch lastUsedAt.
        if (end <= start) return;
        // Example: a resume at 10:00 with the next close at 16:00 credits only 4 h, and lastUsedAt
        // becomes 14:00.
        if (end - start > MAX_SEGMENT_MS) end = start + MAX_SEGMENT_MS;
        final AppUse a = use(r, pkg);
        a.lastUsedAt = Math.max(a.lastUsedAt, end);
        // Walk hour boundaries so bucketed time lands in the hour each ms actually fell in.
        final Calendar c = Calendar.getInstance(zone);
        long cur = start;
        while (cur < end) {
            c.setTimeInMillis(cur);
            final int hour = c.get(Calendar.HOUR_OF_DAY);
            final boolean we = isWeekend(c);
            final Calendar hourEnd = (Calendar) c.clone();
            hourEnd.set(Calendar.MINUTE, 0);
            hourEnd.set(Calendar.SECOND, 0);
            hourEnd.set(Calendar.MILLISECOND, 0);
            hourEnd.add(Calendar.HOUR_OF_DAY, 1);
            // Example: 10:50 to 11:20 credits 10 min to hour 10 and 20 min to hour 11.
            long next = Math.min(end, hourEnd.getTimeInMillis());
            // If the computed hour end is not after cur, the rest is taken in one piece, so the
            // loop always advances.
            if (next <= cur) next = end;
            final long d = next - cur;
            a.foregroundMs += d;
            a.foregroundMsByHour[hour] += d;
            // Weekend is judged per piece, so a segment crossing midnight into Saturday splits
            // between weekday and weekend.
            if (we) a.weekendMs += d; else a.weekdayMs += d;
            cur = next;
        }
    }

    /** Sorted (desc foreground, then desc launches), truncated to maxApps. */
    static List<AppUse> top(Result r, int maxApps) {
        final List<AppUse> all = new ArrayList<>(r.apps.values());
        Collections.sort(all, new Comparator<AppUse>() {
            @Override public int compare(AppUse a, AppUse b) {
                if (a.foregroundMs != b.foregroundMs) return Long.compare(b.foregroundMs, a.foregroundMs);
                return b.launches - a.launches;
            }
        });
        // Returns a copy, not a subList view backed by the full sorted list.
        if (all.size() > maxApps) return new ArrayList<>(all.subList(0, maxApps));
        return all;
    }
}
