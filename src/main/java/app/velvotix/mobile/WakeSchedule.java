package app.velvotix.mobile;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure, Android-free scheduling math for Wake Alarms. Every method here depends
 * only on java.util.Calendar/TimeZone/Locale (no android.* imports): next-instant
 * resolution, weekly-list validation/serialization, snooze clamping, ramp
 * interpolation, sound normalization and vibration pattern selection.
 */
final class WakeSchedule {
    static final long MIN_MS = 60_000L;
    static final String DEFAULT_SOUND = "chime";
    static final String VOICE_PREFIX = "voice_";
    static final long VOICE_GAP_MS = 5_000L;
    static final long SESSION_STALE_MS = 2 * 60 * MIN_MS;

    private WakeSchedule() {}

    /** Day-of-week bitmask from weekday indexes 0..6 (Sunday = 0) -> bits 0..6. */
    static int daysMask(int[] days) {
        int mask = 0;
        if (days != null) for (int d : days) if (d >= 0 && d <= 6) mask |= 1 << d;
        return mask;
    }

    /** Calendar-day "YYYY-MM-DD" key for one-shot skip dates (locale-stable). */
    static String ymd(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    static String ymd(long atMs, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(atMs);
        return ymd(c);
    }

    /**
     * Next ring instant strictly after atMs, or -1. DST-tolerant: scans calendar
     * dates, not fixed second offsets, so spring-forward days resolve correctly.
     */
    static long nextRing(long atMs, TimeZone tz, int hour, int minute, int daysMask, String skipDate) {
        // Only bits 0..6 count, so a mask with none of the weekday bits set, or an out-of-range
        // hour or minute, yields -1 instead of looping.
        if ((daysMask & 0x7f) == 0 || hour < 0 || hour > 23 || minute < 0 || minute > 59) return -1;
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(atMs);
        // Today plus seven more days, so a ring that matches only today's weekday but has already
        // passed still resolves one week later, at add = 7.
        for (int add = 0; add < 8; add++) {
            Calendar day = Calendar.getInstance(tz);
            // Clearing drops the current seconds and milliseconds; without it they would leak into
            // the ring instant. The day overflow from + add rolls over into the next month or
            // year.
            day.clear();
            day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH) + add, hour, minute, 0);
            long at = day.getTimeInMillis();
            // Strictly after: a ring equal to atMs is skipped, so rescheduling at the exact ring
            // moment moves on.
            if (at <= atMs) continue;
            // DAY_OF_WEEK runs 1 (Sunday)..7; minus one maps it to mask bits 0..6.
            if ((daysMask & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) == 0) continue;
            // The skip date is compared in tz, so only the single matching calendar date is passed
            // over.
            if (skipDate != null && skipDate.equals(ymd(day))) continue;
            return at;
        }
        return -1;
    }

    /**
     * Per-weekday times (minutes-of-day, Sunday..Saturday, -1 = off)
     * narrowed by the day mask. Same next-instant rules and DST tolerance as
     * nextRing.
     */
    static long nextRingWeekly(long atMs, TimeZone tz, int[] timesByDay, int daysMask, String skipDate) {
        if (!validWeekly(timesByDay)) return -1;
        Calendar now = Calendar.getInstance(tz);
        now.setTimeInMillis(atMs);
        for (int add = 0; add < 8; add++) {
            Calendar day = Calendar.getInstance(tz);
            day.clear();
            // Midnight is used only to find the weekday; the ring instant is built separately
            // because its time differs per day.
            day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH) + add, 0, 0, 0);
            int dow = day.get(Calendar.DAY_OF_WEEK) - 1;
            int minutes = timesByDay[dow];
            if (minutes < 0 || (daysMask & (1 << dow)) == 0) continue;
            Calendar ring = Calendar.getInstance(tz);
            ring.clear();
            ring.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH) + add, minutes / 60, minutes % 60, 0);
            long at = ring.getTimeInMillis();
            if (at <= atMs) continue;
            if (skipDate != null && skipDate.equals(ymd(ring))) continue;
            return at;
        }
        return -1;
    }

    static boolean validWeekly(int[] byDay) {
        if (byDay == null || byDay.length != 7) return false;
        boolean any = false;
        for (int m : byDay) {
            // Allowed values run from -1 (off) to 1439 (23:59). At least one day must be on, or
            // the list is invalid.
            if (m < -1 || m > 23 * 60 + 59) return false;
            if (m >= 0) any = true;
        }
        return any;
    }

    /** Seven "minutes|-1" values, Java Calendar day order Sunday..Saturday. */
    static String weeklyToString(int[] byDay) {
        if (!validWeekly(byDay)) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (i > 0) out.append(',');
            out.append(byDay[i]);
        }
        return out.toString();
    }

    static int[] parseWeekly(String value) {
        if (value == null || value.isEmpty()) return null;
        // split drops trailing empty fields, so a value ending in a comma has fewer than seven
        // parts and is rejected.
        String[] parts = value.split(",");
        if (parts.length != 7) return null;
        int[] out = new int[7];
        for (int i = 0; i < 7; i++) {
            try {
                out[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Parsed numbers still go through the range and at-least-one-day check.
        return validWeekly(out) ? out : null;
    }

    static int clampSnoozeMinutes(int minutes) {
        // Snooze length is kept to 1..30 minutes, e.g. 0 -> 1 and 45 -> 30.
        return Math.max(1, Math.min(30, minutes));
    }

    static int clampMaxSnoozes(int max) {
        return Math.max(0, Math.min(3, max));
    }

    static boolean canSnooze(int snoozeCount, int maxSnoozes) {
        // With the cap of 3, counts 0, 1 and 2 may snooze; a max of 0 or less disables snoozing.
        return snoozeCount < clampMaxSnoozes(maxSnoozes);
    }

    static long snoozeUntil(long nowMs, int snoozeMinutes) {
        // The int minutes are widened by the long MIN_MS, so the product is computed in long.
        return nowMs + clampSnoozeMinutes(snoozeMinutes) * MIN_MS;
    }

    /** Volume rising linearly from startVolume to full over durationMs. */
    static float rampVolume(long elapsedMs, float startVolume, long durationMs) {
        if (durationMs <= 0) return 1f;
        // Progress is clamped to 0..1. For example, start 0.2 at half the duration gives 0.6.
        float f = Math.min(1f, Math.max(0f, (float) elapsedMs / durationMs));
        return startVolume + (1f - startVolume) * f;
    }

    /** Volume rising linearly from startVolume to target over durationMs. */
    static float rampVolume(long elapsedMs, float startVolume, long durationMs, float target) {
        float t = Math.max(0f, Math.min(1f, target));
        // The start is capped at the target so the ramp never falls; start 0.2 to target 0.8 at
        // half the duration gives 0.5.
        float s = Math.max(0f, Math.min(t, startVolume));
        // A zero or negative duration goes straight to the target.
        if (durationMs <= 0) return t;
        float f = Math.min(1f, Math.max(0f, (float) elapsedMs / durationMs));
        return s + (t - s) * f;
    }

    static String cleanSoundId(String sound) {
        if (sound == null) return DEFAULT_SOUND;
        if (sound.equals("chime") || sound.equals("system") || sound.equals("bells")
                || sound.equals("glow") || sound.equals("rise")) {
            return sound;
        }
        if (sound.startsWith(VOICE_PREFIX)) {
            String after = sound.substring(VOICE_PREFIX.length());
            // A clip id is a lowercase letter followed by 1..30 lowercase letters, digits or
            // underscores. Anything else falls back to the default.
            if (after.matches("[a-z][a-z0-9_]{1,30}")) return sound;
        }
        return DEFAULT_SOUND;
    }

    /** True for any voice_<clipId> sound reference (id-shape validated, not file existence). */
    static boolean isVoice(String sound) {
        String s = cleanSoundId(sound);
        // Voice only if cleanSoundId kept the id unchanged; a rejected voice id has already become
        // DEFAULT_SOUND.
        return sound != null && sound.startsWith(VOICE_PREFIX) && s.equals(sound);
    }

    static String rawName(String sound) {
        String s = cleanSoundId(sound);
        // "system" has no raw resource name.
        if (s.equals("system")) return null;
        if (s.equals(DEFAULT_SOUND)) return "ptw_sunrise_chime";
        if (isVoice(s)) return "ptw_voice_" + s.substring(VOICE_PREFIX.length());
        return "ptw_tone_" + s;
    }

    /** Seven per-weekday cleaned sound ids, Java Calendar day order; empty = use default. */
    static String soundByDayToString(String[] byDay) {
        if (byDay == null || byDay.length != 7) return null;
        StringBuilder out = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < 7; i++) {
            // A null or empty slot stays empty (use the default). An invalid id becomes
            // DEFAULT_SOUND rather than empty.
            String sound = byDay[i] == null || byDay[i].isEmpty() ? "" : cleanSoundId(byDay[i]);
            if (!sound.isEmpty()) any = true;
            if (i > 0) out.append(',');
            out.append(sound);
        }
        // If all seven slots are empty, the result is null instead of six bare commas.
        return any ? out.toString() : null;
    }

    /** Resolve the alert sound for a weekday index (Sunday..Saturday = 0..6). */
    static String soundForDay(String defaultSound, String byDaySound, int calendarDay) {
        String sound = cleanSoundId(defaultSound);
        if (byDaySound == null || calendarDay < 0 || calendarDay > 6) return sound;
        // The -1 limit keeps trailing empty fields, so ",,,,,," still splits into seven parts.
        String[] parts = byDaySound.split(",", -1);
        if (parts.length == 7 && !parts[calendarDay].isEmpty()) {
            sound = cleanSoundId(parts[calendarDay]);
        }
        return sound;
    }

    static long[] vibrationPattern(String pattern) {
        if ("pulse".equals(pattern)) return new long[]{0, 150, 150, 150, 150, 150, 1100};
        if ("rolling".equals(pattern)) return new long[]{0, 200, 100, 400, 100, 600, 1200};
        if ("long".equals(pattern)) return new long[]{0, 900, 700};
        if ("heartbeat".equals(pattern)) return new long[]{0, 120, 140, 120, 1300};
        // Unknown names get this pattern, matching cleanVibePattern's "steady".
        return new long[]{0, 300, 900, 300, 1700};
    }

    static String cleanVibePattern(String pattern) {
        if ("pulse".equals(pattern) || "rolling".equals(pattern)
                || "long".equals(pattern) || "heartbeat".equals(pattern)) {
            return pattern;
        }
        return "steady";
    }

    /**
     * Audibility floor for a wake ring: when the stream volume is below 30% of
     * its maximum, returns the volume to raise it to (60% of the maximum, rounded
     * up); otherwise -1.
     */
    static int audibleFloor(int streamVolume, int streamMax) {
        final int DO_NOT_RAISE = -1;
        if (streamMax <= 0) return DO_NOT_RAISE;
        // Integer form of volume < 30% of max. For max 7, volume 2 (200 < 210) is raised to
        // ceil(4.2) = 5.
        if (streamVolume * 100 >= streamMax * 30) return DO_NOT_RAISE;
        return (int) Math.ceil(streamMax * 0.6);
    }

    /**
     * A foreground ringing session is live only while its marker is set and
     * younger than SESSION_STALE_MS.
     */
    static boolean sessionLive(long activeSince, long nowMs) {
        // A marker of 0 or less means no session. Otherwise it goes stale two hours (7,200,000 ms)
        // after activeSince.
        return activeSince > 0 && nowMs < activeSince + SESSION_STALE_MS;
    }

    /**
     * Sunrise alarm start instant (epoch ms): `leadMinutes` before `ringAtMs`,
     * or -1 when the lead is disabled (<= 0) or the start is not in the future.
     */
    static long sunriseAt(long ringAtMs, int leadMinutes, long nowMs) {
        if (ringAtMs <= 0 || leadMinutes <= 0) return -1;
        // A ring at 07:00 with a 20-minute lead starts at 06:40; if that moment has passed, the
        // result is -1.
        long at = ringAtMs - leadMinutes * MIN_MS;
        return at > nowMs ? at : -1;
    }
}
