package app.velvotix.mobile;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Pure, Android-free policy for the rule-based nudges feature: the time, window and cap
 * decisions.
 */
final class RuleNudgePolicy {
    private RuleNudgePolicy() {}

    static final long ONE_SHOT_GRACE_MS = 15L * 60_000L;
    static final int MAX_LEVEL3 = 3;
    static final int MAX_RULES = 40;

    /**
     * 1 to 64 characters from letters, digits and _ . : -. The id is also encoded into intent URIs
     * and notification tags.
     */
    static final Pattern ID_RE = Pattern.compile("^[A-Za-z0-9_.:\\-]{1,64}$");

    static boolean validId(String id) { return id != null && ID_RE.matcher(id).matches(); }

    static int clampLevel(int level) { return Math.max(1, Math.min(3, level)); }

    /**
     * Zero or negative becomes the default 10, then the result is capped at 60. For example, 90
     * gives 60.
     */
    static int clampSnoozeMin(int min) { return Math.max(1, Math.min(60, min <= 0 ? 10 : min)); }

    /**
     * Negative becomes the default 3, then capped at 5. 0 is kept and disables snoozing.
     */
    static int clampMaxSnoozes(int max) { return Math.max(0, Math.min(5, max < 0 ? 3 : max)); }

    /** The Level 3 cap applies across all rules: at most {@link #MAX_LEVEL3} may be armed. */
    static boolean level3Allowed(Set<String> armedLevel3Ids, String thisId) {
        if (armedLevel3Ids.contains(thisId)) return true; // re-arming an existing L3 is never capped
        // With three other Level 3 rules armed, a fourth is refused.
        return armedLevel3Ids.size() < MAX_LEVEL3;
    }

    // ---- Time -----------------------------------------------------------------------------

    /** Minutes since local midnight for the given instant in the given zone. */
    static int minuteOfDay(long atMs, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(atMs);
        // For example, 22:30 gives 1350.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * True when {@code atMs} falls inside the quiet window. A window whose start is after its end
     * wraps midnight (22:00-07:00). Equal start and end means the window is off, never "all day".
     */
    static boolean inSleepWindow(long atMs, int startMin, int endMin, TimeZone tz) {
        if (startMin < 0 || endMin < 0 || startMin == endMin) return false;
        int m = minuteOfDay(atMs, tz);
        if (startMin < endMin) return m >= startMin && m < endMin;
        // Wrapping window 22:00-07:00 (1320, 420): 23:00 (1380) is inside, 07:00 (420) is outside.
        return m >= startMin || m < endMin;
    }

    /**
     * The next occurrence strictly AFTER {@code afterMs}, in the given zone, or -1. {@code daysMask}
     * is a bitmask with Sunday = bit 0 through Saturday = bit 6; {@code 0} means "every day".
     */
    static long nextDaily(long afterMs, int hour, int minute, int daysMask, TimeZone tz) {
        // Bits above 6 are dropped, so a mask with only such bits leaves 0 and returns -1.
        int mask = daysMask == 0 ? 0x7F : (daysMask & 0x7F);
        if (mask == 0) return -1;
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(afterMs);
        // Walk forward up to 8 days to find the first matching day whose slot is still ahead.
        for (int addDay = 0; addDay <= 8; addDay++) {
            // Day 0 is today, whose slot may already be past. Searching up to 8 days ahead still
            // reaches every weekday.
            Calendar cand = (Calendar) c.clone();
            cand.add(Calendar.DAY_OF_YEAR, addDay);
            cand.set(Calendar.HOUR_OF_DAY, hour);
            cand.set(Calendar.MINUTE, minute);
            cand.set(Calendar.SECOND, 0);
            cand.set(Calendar.MILLISECOND, 0);
            // For example, Monday is 2 in Calendar, so it maps to bit 1.
            int dow = cand.get(Calendar.DAY_OF_WEEK) - 1; // Calendar: Sunday=1..Saturday=7.
            // Strictly after: a slot exactly at afterMs is skipped.
            if (cand.getTimeInMillis() > afterMs && ((1 << dow) & mask) != 0) return cand.getTimeInMillis();
        }
        // No matching occurrence within the search range.
        return -1;
    }

    /** @param sundayZeroIndices day indices with Sunday = 0; null, empty or no valid index means "every day". */
    static int daysMask(int[] sundayZeroIndices) {
        if (sundayZeroIndices == null || sundayZeroIndices.length == 0) return 0x7F;
        int mask = 0;
        // For example, {1, 3, 5} gives 2 + 8 + 32 = 42.
        for (int d : sundayZeroIndices) if (d >= 0 && d <= 6) mask |= (1 << d);
        return mask == 0 ? 0x7F : mask;
    }

    /**
     * A daily rule whose slot came due without being delivered re-arms ONCE and never backfills
     * older occurrences. This returns true only when it is safe to deliver that one occurrence
     * late: it was due, it has not already fired for it, and it is still inside grace.
     */
    static boolean dailyCatchUp(long nextAtMs, long lastFireAtMs, long nowMs) {
        if (nextAtMs <= 0 || nextAtMs > nowMs) return false; // not due yet: a normal arm, not a catch-up
        if (tooLate(nextAtMs, nowMs)) return false;          // beyond grace
        // A lastFireAt at or after the due time means this occurrence was already delivered.
        return lastFireAtMs < nextAtMs;                      // already fired for this occurrence: skip
    }

    /** True when {@code nowMs} is more than the grace period past {@code atMs}. */
    static boolean tooLate(long atMs, long nowMs) {
        // Strictly more than 15 min (900,000 ms). Exactly 15 min late is still inside grace.
        return nowMs - atMs > ONE_SHOT_GRACE_MS;
    }
}
