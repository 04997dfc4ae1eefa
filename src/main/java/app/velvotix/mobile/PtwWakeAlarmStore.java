/*
 * Keeps all wake-alarm state in one private SharedPreferences file. Each write uses commit(),
 * which writes synchronously before returning. Getters give defaults for absent keys, such as
 * 7:00, a 10-minute snooze and 3 snoozes. startSession resets the snooze state only when the ring
 * time changes, and endSession zeroes the session and records the dismiss time.
 */
package app.velvotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wake-alarm state in SharedPreferences: the config the page saved (time, days, weekly times,
 * snooze rules, sound pack), the armed ring and sunrise times, and the ringing session (its ring
 * time, snoozes and the last dismiss). {@link #clear()} drops the times and keeps the config.
 */
class PtwWakeAlarmStore {
    /**
     * Every instance opens this one file, so a store made in the service and one made elsewhere
     * see the same values.
     */
    private static final String PREFS = "ptw_wake_alarm";
    // config
    private static final String K_CONFIGURED = "configured";
    private static final String K_ENABLED = "enabled";
    private static final String K_HOUR = "hour";
    private static final String K_MINUTE = "minute";
    /**
     * One bit per day; the default 0x7F has the seven low bits set.
     */
    private static final String K_DAYS = "days_mask";
    private static final String K_LEAD = "lead_min";
    private static final String K_SNOOZE_MIN = "snooze_min";
    private static final String K_MAX_SNOOZES = "max_snoozes";
    private static final String K_SOUND = "sound";
    private static final String K_VIBRATE = "vibrate";
    private static final String K_KEEP_AUDIBLE = "keep_audible";
    private static final String K_SKIP_DAY = "skip_day";
    /**
     * Stored as the raw string and parsed only when read.
     */
    private static final String K_WEEKLY = "weekly";
    // pack
    private static final String K_SOUND_BY_DAY = "sound_by_day";
    private static final String K_RAMP_START = "ramp_start_pct";
    private static final String K_RAMP_SECONDS = "ramp_seconds";
    private static final String K_MAX_VOLUME = "max_volume_pct";
    private static final String K_VIBE_PATTERN = "vibe_pattern";
    // times
    private static final String K_SCHEDULED_AT = "scheduled_at";
    private static final String K_SUNRISE_AT = "sunrise_at";
    /**
     * 0 means no ringing session is open.
     */
    private static final String K_SESSION_RING_AT = "session_ring_at";
    private static final String K_SNOOZE_UNTIL = "snooze_until";
    private static final String K_SNOOZE_COUNT = "snooze_count";
    private static final String K_LAST_DISMISSED_AT = "last_dismissed_at";

    private final SharedPreferences prefs;

    PtwWakeAlarmStore(Context ctx) {
        // Opening through the application context keeps no reference to the caller's activity or
        // service.
        prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * All fields go in a single edit, so a reader sees either the old config or the new one, and
     * configured turns true on the first save.
     */
    void saveConfig(boolean enabled, int hour, int minute, int daysMask, int leadMin, int snoozeMin,
                    int maxSnoozes, String sound, boolean vibrate, boolean keepAudible,
                    String skipDay, String weekly) {
        prefs.edit()
                .putBoolean(K_CONFIGURED, true)
                .putBoolean(K_ENABLED, enabled)
                .putInt(K_HOUR, hour)
                .putInt(K_MINUTE, minute)
                .putInt(K_DAYS, daysMask)
                .putInt(K_LEAD, leadMin)
                .putInt(K_SNOOZE_MIN, snoozeMin)
                .putInt(K_MAX_SNOOZES, maxSnoozes)
                .putString(K_SOUND, sound)
                .putBoolean(K_VIBRATE, vibrate)
                .putBoolean(K_KEEP_AUDIBLE, keepAudible)
                .putString(K_SKIP_DAY, skipDay)
                .putString(K_WEEKLY, weekly)
                .commit();
    }

    /**
     * Written apart from saveConfig and leaves the configured flag alone.
     */
    void savePack(String soundByDay, int rampStartPct, int rampSeconds, int maxVolumePct, String vibePattern) {
        prefs.edit()
                .putString(K_SOUND_BY_DAY, soundByDay)
                .putInt(K_RAMP_START, rampStartPct)
                .putInt(K_RAMP_SECONDS, rampSeconds)
                .putInt(K_MAX_VOLUME, maxVolumePct)
                .putString(K_VIBE_PATTERN, vibePattern)
                .commit();
    }

    /**
     * Stays false until saveConfig runs, which tells a never-saved config apart from the defaults.
     */
    boolean configured() { return prefs.getBoolean(K_CONFIGURED, false); }
    boolean enabled() { return prefs.getBoolean(K_ENABLED, false); }
    void setEnabled(boolean on) { prefs.edit().putBoolean(K_ENABLED, on).commit(); }
    int hour() { return prefs.getInt(K_HOUR, 7); }
    int minute() { return prefs.getInt(K_MINUTE, 0); }
    /** All seven days until the page sends its own. */
    int daysMask() { return prefs.getInt(K_DAYS, 0x7F); }
    int leadMin() { return prefs.getInt(K_LEAD, 0); }
    int snoozeMin() { return prefs.getInt(K_SNOOZE_MIN, 10); }
    int maxSnoozes() { return prefs.getInt(K_MAX_SNOOZES, 3); }
    String sound() { return prefs.getString(K_SOUND, WakeSchedule.DEFAULT_SOUND); }
    boolean vibrate() { return prefs.getBoolean(K_VIBRATE, true); }
    boolean keepAudible() { return prefs.getBoolean(K_KEEP_AUDIBLE, true); }
    /**
     * null when no day is skipped.
     */
    String skipDay() { return prefs.getString(K_SKIP_DAY, null); }
    void setSkipDay(String day) { prefs.edit().putString(K_SKIP_DAY, day).commit(); }
    /** Seven per-day ring minutes, or null when the alarm uses one time for all days. */
    int[] weekly() { return WakeSchedule.parseWeekly(prefs.getString(K_WEEKLY, null)); }

    String soundByDay() { return prefs.getString(K_SOUND_BY_DAY, null); }
    /**
     * The defaults ramp from 20% to 100% over 30 s with the "steady" pattern.
     */
    int rampStartPct() { return prefs.getInt(K_RAMP_START, 20); }
    int rampSeconds() { return prefs.getInt(K_RAMP_SECONDS, 30); }
    int maxVolumePct() { return prefs.getInt(K_MAX_VOLUME, 100); }
    String vibePattern() { return prefs.getString(K_VIBE_PATTERN, "steady"); }

    /**
     * 0 when nothing is armed; clear() brings this back to 0.
     */
    long scheduledAt() { return prefs.getLong(K_SCHEDULED_AT, 0L); }
    void setScheduledAt(long at) { prefs.edit().putLong(K_SCHEDULED_AT, at).commit(); }
    long sunriseAt() { return prefs.getLong(K_SUNRISE_AT, 0L); }
    void setSunriseAt(long at) { prefs.edit().putLong(K_SUNRISE_AT, at).commit(); }

    long sessionRingAt() { return prefs.getLong(K_SESSION_RING_AT, 0L); }
    long snoozeUntil() { return prefs.getLong(K_SNOOZE_UNTIL, 0L); }
    int snoozeCount() { return prefs.getInt(K_SNOOZE_COUNT, 0); }
    long lastDismissedAt() { return prefs.getLong(K_LAST_DISMISSED_AT, 0L); }

    /** Opens (or moves) the ringing session to this ring time; a new session starts unsnoozed. */
    void startSession(long ringAt) {
        SharedPreferences.Editor e = prefs.edit().putLong(K_SESSION_RING_AT, ringAt);
        // Compares against the stored ring time before the commit. Re-arming the same time keeps a
        // snooze count of 2, while a new time resets it to 0 and clears snooze_until.
        if (ringAt != sessionRingAt()) e.putInt(K_SNOOZE_COUNT, 0).putLong(K_SNOOZE_UNTIL, 0L);
        e.commit();
    }

    void setSnooze(long until, int count) {
        // Both values are committed together, so the count always matches the deadline it came
        // with.
        prefs.edit().putLong(K_SNOOZE_UNTIL, until).putInt(K_SNOOZE_COUNT, count).commit();
    }

    /**
     * The count stays, so the snooze limit still counts the snoozes already taken.
     */
    void clearSnoozeUntil() { prefs.edit().putLong(K_SNOOZE_UNTIL, 0L).commit(); }

    /** Closes the session; {@code at} is kept as the last dismiss time. */
    void endSession(long at) {
        prefs.edit()
                .putLong(K_SESSION_RING_AT, 0L)
                .putLong(K_SNOOZE_UNTIL, 0L)
                .putInt(K_SNOOZE_COUNT, 0)
                .putLong(K_LAST_DISMISSED_AT, at)
                .commit();
    }

    /** Drops the stored ring and sunrise times; the config stays. */
    void clear() {
        // Removed keys make scheduledAt and sunriseAt read 0 again; the session keys are
        // untouched.
        prefs.edit().remove(K_SCHEDULED_AT).remove(K_SUNRISE_AT).commit();
    }
}
