/*
 * Keeps JSON snapshots for three home-screen widgets in one private SharedPreferences file, and
 * declares a synced-at key beside each payload key. It also gives the widget providers shared
 * helpers for formatting times, sizing, launch intents, colours and refreshes. Reads go through
 * json(), which turns a missing entry and an unparsable one into the same null. refreshAll and ids
 * swallow failures, so a problem with one provider does not stop work on the others.
 */
package app.velvotix.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared persistence and helpers for the three home-screen info widgets
 * (current task, daily overview, essential apps).
 */
final class WidgetStore {
    static final String PREFS = "ptw_widgets";
    static final String KEY_TASK = "current_task_json";
    static final String KEY_DAY = "daily_overview_json";
    static final String KEY_APPS = "essential_apps_json";
    static final String KEY_TASK_AT = "current_task_synced_at";
    static final String KEY_DAY_AT = "daily_overview_synced_at";
    static final String KEY_APPS_AT = "essential_apps_synced_at";

    /** A widget reading older than this is marked stale. */
    static final long STALE_MS = 6L * 60L * 60L * 1000L;

    private WidgetStore() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject json(Context c, String key) {
        String raw = prefs(c).getString(key, null);
        if (raw == null) return null;
        try {
            // Any parse failure returns null, so callers cannot tell corrupt data from absent data
            // and need only one null check.
            return new JSONObject(raw);
        } catch (Exception e) {
            return null;
        }
    }

    static String todayKey() {
        // Uses the device's default time zone, and Locale.US keeps the digits ASCII, so the string
        // comparison in when() is stable across locales.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static String clock(Context c, long ms) {
        return DateFormat.getTimeFormat(c).format(new Date(ms));
    }

    static String when(Context c, long ms) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
        // Compares calendar-day strings rather than a 24-hour window. A timestamp from 23:50
        // yesterday therefore shows an abbreviated weekday with the time, while one from 00:10
        // today shows only the clock time.
        return todayKey().equals(day)
                ? clock(c, ms)
                : DateUtils.formatDateTime(c, ms,
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    static boolean isNight(Context c) {
        // uiMode packs several fields, so the night bits must be masked out before comparing.
        int mode = c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Widget size in dp: min width and max height, falling back to min height. */
    static int[] sizeDp(AppWidgetManager mgr, int widgetId) {
        Bundle opts = mgr.getAppWidgetOptions(widgetId);
        int w = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        // Without options both values stay 0, and callers must handle a 0 x 0 size.
        int h = opts == null ? 0 : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        // Max height can be unset (0), for example before the launcher has reported a size, so min
        // height is used instead.
        if (h == 0 && opts != null) h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        return new int[]{w, h};
    }

    /** Refresh every registered widget. */
    static void refreshAll(Context c) {
        // Each provider has its own try block, so even an Error thrown by one update still lets
        // the remaining providers refresh.
        try { CurrentTaskWidgetProvider.requestUpdate(c); } catch (Throwable ignored) {}
        try { DailyOverviewWidgetProvider.requestUpdate(c); } catch (Throwable ignored) {}
        try { EssentialAppsWidgetProvider.requestUpdate(c); } catch (Throwable ignored) {}
    }

    /** Placed widget ids for a provider; empty when none or on failure. */
    static int[] ids(Context c, Class<?> provider) {
        try {
            int[] found = AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, provider));
            // A null from the manager is normalized to an empty array, so callers can always read
            // length.
            return found == null ? new int[0] : found;
        } catch (Exception e) {
            return new int[0];
        }
    }

    /** True when any info widget is placed. */
    static boolean anyPlaced(Context c) {
        // Short-circuits, so later providers are not queried once one reports a placed widget.
        return ids(c, CurrentTaskWidgetProvider.class).length > 0
                || ids(c, DailyOverviewWidgetProvider.class).length > 0
                || ids(c, EssentialAppsWidgetProvider.class).length > 0;
    }

    /** Open the app at a route, optionally with a task id. */
    static Intent openApp(Context c, String route, String taskId) {
        Intent i = new Intent(c, MainActivity.class);
        // The action differs per route because Intent equality compares the action but not extras,
        // so PendingIntents for different routes stay distinct.
        i.setAction("app.velvotix.mobile.ROUTE." + (route == null ? "home" : route));
        // NEW_TASK is required when launching from a non-activity context such as a widget.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (route != null) i.putExtra("ptw_route", route);
        if (taskId != null && !taskId.isEmpty()) i.putExtra("ptw_task_id", taskId);
        return i;
    }

    /** Parse a colour string, or return the fallback when it is invalid. */
    static int parseColor(String hex, int fallback) {
        try {
            // Any exception from parsing yields the fallback, so a bad stored colour never breaks
            // rendering.
            return Color.parseColor(hex);
        } catch (Exception e) {
            return fallback;
        }
    }
}
