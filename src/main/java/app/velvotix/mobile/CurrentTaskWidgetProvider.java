/*
 * Renders the home-screen widget for the task in progress from a JSON payload kept in WidgetStore,
 * choosing a small or wide layout by cell width. liveTask is the single gate that decides whether
 * the payload is shown, and build, nextLine-free paths and scheduleRefresh all go through it with
 * the same clock reading. The refresh loop runs as follows: scheduleRefresh arms a broadcast to
 * this provider, onReceive routes it to requestUpdate, and requestUpdate rebuilds every instance
 * and then calls scheduleRefresh again. Request codes 7100–7102 keep the three PendingIntents
 * apart.
 */
package app.velvotix.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * "What's happening now" widget, built from the {@link WidgetStore}
 * payload "current_task_json".
 *
 * <p>While a timed task runs, the remaining time is a countdown
 * Chronometer that ticks system-side; the ring is a pre-rendered bitmap,
 * re-anchored by a non-exact {@link AlarmManager#set} alarm at most every
 * 5 minutes. Paused tasks show pausedRemainingMs with no running timer.
 */
public class CurrentTaskWidgetProvider extends AppWidgetProvider {
    /**
     * Preference key in WidgetStore whose JSON liveTask reads.
     */
    static final String KEY = "current_task_json";
    /**
     * Action carried by the refresh alarm's broadcast; onReceive intercepts it.
     */
    static final String ACTION_REFRESH = "app.velvotix.mobile.widget.CURRENT_TASK_REFRESH";
    /** Overtime past which a running task is treated as stale. */
    private static final long STALE_OVERTIME_MS = 3 * 60 * 60_000L;
    /**
     * Upper bound on the refresh alarm delay while a timed task runs.
     */
    private static final long REFRESH_MS = 5 * 60_000L;
    /**
     * Edge of the square ring bitmap in pixels; the stroke is 7.5% of this, 27 px.
     */
    private static final int RING_PX = 360;
    /**
     * Fallback handed to WidgetStore.parseColor when the payload has no usable colour.
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#5BA4DC");

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Rebuilds each requested instance, then re-arms the alarm so it follows the payload's
        // current end time.
        for (int id : ids) manager.updateAppWidget(id, build(context, manager, id));
        scheduleRefresh(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        // A resize can cross the 200 dp width threshold, so the layout itself may change.
        manager.updateAppWidget(id, build(context, manager, id));
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance of this provider is placed.
        PtwWidgetWorker.ensureScheduled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the refresh action is handled here; every other broadcast goes to super so
        // onUpdate, onEnabled and the options callback still fire.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            requestUpdate(context);
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Rebuilds every placed instance. With none placed it returns before scheduleRefresh, so the
     * alarm is not touched.
     */
    static void requestUpdate(Context context) {
        int[] ids = WidgetStore.ids(context, CurrentTaskWidgetProvider.class);
        if (ids.length == 0) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids) {
            try {
                manager.updateAppWidget(id, build(context, manager, id));
            } catch (Exception ex) {
                // one failing widget must not stop the loop
            }
        }
        // Rescheduling after the rebuild lets the next alarm track any endMs the payload now
        // holds.
        scheduleRefresh(context);
    }

    /** Live payload or null (absent / no task / stale). */
    static JSONObject liveTask(Context context, long now) {
        JSONObject d = WidgetStore.json(context, KEY);
        if (d == null || !d.optBoolean("hasTask", false)) return null;
        boolean hasWindow = d.optBoolean("hasWindow", false);
        boolean paused = d.optBoolean("paused", false);
        long at = d.optLong("at", 0L);
        // A running timed task goes stale 3 h after endMs; an untimed or paused one goes stale 12
        // h after "at". For example, endMs 10:00 and now 13:01 gives null. A missing endMs
        // defaults to now and never goes stale, while a missing "at" defaults to 0 and is always
        // stale.
        if (hasWindow && !paused) {
            if (now - d.optLong("endMs", now) > STALE_OVERTIME_MS) return null;
        } else {
            if (now - at > 12 * 60 * 60_000L) return null;
        }
        return d;
    }

    static RemoteViews build(Context context, AppWidgetManager manager, int id) {
        // Looks up the instance's size in dp and delegates.
        return build(context, WidgetStore.sizeDp(manager, id), id);
    }

    static RemoteViews build(Context context, int[] size, int widgetId) {
        // size[0] of 200 or more selects the wide layout.
        boolean wide = size[0] >= 200;
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                wide ? R.layout.widget_current_task_wide : R.layout.widget_current_task_small);
        long now = System.currentTimeMillis();
        JSONObject d = liveTask(context, now);
        int track = context.getColor(R.color.ptw_w_track);
        int alert = context.getColor(R.color.ptw_w_alert);
        // Nothing live: both layouts show a "nothing now" name and hide the chronometer; the wide
        // layout also fills the state, next and ring-label views.
        if (d == null) {
            rv.setTextViewText(R.id.ct_name, context.getString(R.string.widget_nothing_now));
            rv.setViewVisibility(R.id.ct_chrono, View.GONE);
            String next = nextLine(context);
            if (wide) {
                rv.setTextViewText(R.id.ct_eyebrow, context.getString(R.string.widget_now));
                rv.setTextViewText(R.id.ct_state, context.getString(next != null
                        ? R.string.widget_free_now : R.string.widget_open_app));
                if (next != null) {
                    rv.setViewVisibility(R.id.ct_next, View.VISIBLE);
                    rv.setTextViewText(R.id.ct_next, next);
                } else {
                    rv.setViewVisibility(R.id.ct_next, View.GONE);
                }
                rv.setViewVisibility(R.id.ct_ring_label, View.VISIBLE);
                rv.setTextViewText(R.id.ct_ring_label, context.getString(R.string.widget_free));
            } else {
                // small layout: the next block, otherwise a prompt to open the app
                rv.setTextViewText(R.id.ct_state,
                        next != null ? next : context.getString(R.string.widget_open_app));
            }
            // A fraction of 0 skips the sweep in renderRing, so only the track circle is drawn.
            rv.setImageViewBitmap(R.id.ct_ring, renderRing(0f, track, track, false));
            rv.setContentDescription(R.id.ct_root, context.getString(R.string.widget_nothing_now));
            // A distinct request code keeps this PendingIntent separate from the task one below
            // under FLAG_UPDATE_CURRENT.
            rv.setOnClickPendingIntent(R.id.ct_root, PendingIntent.getActivity(context, 7100,
                    WidgetStore.openApp(context, null, null),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return rv;
        }
        String name = d.optString("name", "Current task");
        String pillar = d.optString("pillar", "");
        int color = WidgetStore.parseColor(d.optString("color", ""), DEFAULT_COLOR);
        boolean hasWindow = d.optBoolean("hasWindow", false);
        boolean paused = d.optBoolean("paused", false);
        long endMs = d.optLong("endMs", now);
        long totalMs = d.optLong("totalMs", 0L);
        // A paused task uses the stored remainder; a running one uses endMs - now. A missing endMs
        // gives 0, which counts as over when the task is timed.
        long remaining = paused ? d.optLong("pausedRemainingMs", 0L) : (endMs - now);
        boolean over = hasWindow && remaining <= 0L;
        // For example, 6 min left of 30 min gives 0.2, and 10 s left of 30 min gives 0.0056, which
        // is raised to 0.02 so a sliver stays visible. Untimed, overdue or zero-total tasks get a
        // full ring.
        float fraction = (!hasWindow || over || totalMs <= 0L) ? 1f
                : Math.max(0.02f, Math.min(1f, remaining / (float) totalMs));
        // Overdue overrides the task colour with the alert colour; a paused task keeps its hue at
        // alpha 140 of 255.
        if (over) color = alert;
        else if (paused) color = withAlpha(color, 140);
        String endClock = WidgetStore.clock(context, endMs);
        String state;
        if (!hasWindow) {
            state = context.getString(R.string.widget_in_progress);
        } else if (paused) {
            // A paused task with time left shows the minutes remaining; one paused at or past zero
            // shows the paused-over text.
            state = remaining > 0
                    ? context.getString(R.string.widget_paused_left,
                    PtwTaskNotificationService.minutesLabel(remaining))
                    : context.getString(R.string.widget_paused_over);
        } else if (over) {
            state = wide ? context.getString(R.string.widget_over_due, endClock)
                    : context.getString(R.string.widget_over);
        } else {
            state = wide
                    ? context.getString(R.string.widget_left_ends,
                    PtwTaskNotificationService.minutesLabel(remaining), endClock)
                    : context.getString(R.string.widget_ends, endClock);
        }
        rv.setTextViewText(R.id.ct_name, name);
        rv.setTextViewText(R.id.ct_state, state);
        if (hasWindow && !paused) {
            rv.setViewVisibility(R.id.ct_chrono, View.VISIBLE);
            // Chronometer bases are on the elapsedRealtime timeline, so the wall-clock end is
            // shifted onto it. For example, 8 min left puts the base 8 min ahead, and the view
            // counts down from 08:00.
            long base = SystemClock.elapsedRealtime() + (endMs - now);
            rv.setChronometer(R.id.ct_chrono, base, null, true);
            // Counts down while time is left; once overdue it counts up from the base, showing the
            // overtime.
            rv.setChronometerCountDown(R.id.ct_chrono, !over);
            rv.setTextColor(R.id.ct_chrono,
                    over ? alert : context.getColor(R.color.ptw_w_text));
        } else {
            rv.setViewVisibility(R.id.ct_chrono, View.GONE);
        }
        if (wide) {
            rv.setTextViewText(R.id.ct_eyebrow, pillar.isEmpty()
                    ? context.getString(R.string.widget_now)
                    : context.getString(R.string.widget_now_pillar, pillar));
            // The ring label is shown only for paused or untimed tasks; a running timed task
            // relies on the chronometer instead.
            String hint = paused ? context.getString(R.string.widget_paused)
                    : (!hasWindow ? context.getString(R.string.widget_on_it) : null);
            rv.setViewVisibility(R.id.ct_ring_label, hint != null ? View.VISIBLE : View.GONE);
            if (hint != null) rv.setTextViewText(R.id.ct_ring_label, hint);
            String next = nextLine(context);
            rv.setViewVisibility(R.id.ct_next, next != null ? View.VISIBLE : View.GONE);
            if (next != null) rv.setTextViewText(R.id.ct_next, next);
        }
        rv.setImageViewBitmap(R.id.ct_ring, renderRing(fraction, color, track, over));
        // Spoken description combines the task name with the same state text shown on screen.
        rv.setContentDescription(R.id.ct_root, name + ". " + state);
        String taskId = d.optString("taskId", "");
        // Opens the app at the current task, passing the payload's taskId, which is empty if
        // absent.
        rv.setOnClickPendingIntent(R.id.ct_root, PendingIntent.getActivity(context, 7101,
                WidgetStore.openApp(context, "current_task", taskId),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }

    /** Tease line from whatever the daily overview says is next (prefs only). */
    static String nextLine(Context context) {
        JSONObject overview = WidgetStore.json(context, WidgetStore.KEY_DAY);
        if (overview == null) return null;
        // Drops an overview saved for another day so a stale "next" is never teased.
        if (!WidgetStore.todayKey().equals(overview.optString("dayKey", ""))) return null;
        JSONObject next = overview.optJSONObject("next");
        if (next == null || next.optString("name", "").isEmpty()) return null;
        String time = next.optString("timeLabel", "");
        // Formats as the name alone or as "name · time" when a time label exists.
        return context.getString(R.string.widget_next,
                next.optString("name") + (time.isEmpty() ? "" : " · " + time));
    }

    /** Non-exact re-anchor alarm: shortly after the task ends, at most every 5 minutes. */
    static void scheduleRefresh(Context context) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(context, 7102,
                new Intent(context, CurrentTaskWidgetProvider.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first leaves at most one pending refresh; every early return below then
        // leaves none armed.
        am.cancel(pi);
        if (WidgetStore.ids(context, CurrentTaskWidgetProvider.class).length == 0) return;
        long now = System.currentTimeMillis();
        JSONObject d = liveTask(context, now);
        // Paused or untimed tasks have no countdown to keep in step, so no alarm is set.
        if (d == null || !d.optBoolean("hasWindow", false) || d.optBoolean("paused", false)) return;
        long end = d.optLong("endMs", now);
        // With the end 2 min away the delay is 121500 ms, so the alarm fires 1.5 s after the end
        // and the widget flips to overtime. With the end 20 min away it is capped at 5 min. Within
        // 1 s of the end, or already past it, the delay is 5 min.
        long delay = (end - now) > 1000L ? Math.min(REFRESH_MS, end - now + 1500L) : REFRESH_MS;
        try {
            // ELAPSED_REALTIME is the non-wakeup clock, so a sleeping device delivers the alarm
            // when it next wakes.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pi);
        } catch (Exception ignored) {
            // best effort
        }
    }

    /** Ring bitmap: track + sweep + cap dot. */
    static Bitmap renderRing(float fraction, int color, int track, boolean alertAll) {
        int size = RING_PX;
        float stroke = size * 0.075f;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Insetting by a full stroke leaves 27 px from the arc centreline to the bitmap edge,
        // enough for the cap dot's 20.25 px radius.
        RectF arc = new RectF(stroke, stroke, size - stroke, size - stroke);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(track);
        // Draws the full track circle first; the coloured sweep is painted over it.
        canvas.drawArc(arc, 0f, 360f, false, paint);
        float fillFraction = alertAll ? 1f : Math.max(0f, Math.min(1f, fraction));
        if (fillFraction > 0.001f) {
            paint.setColor(color);
            float sweep = 360f * fillFraction;
            // A start of -90° begins at 12 o'clock and sweeps clockwise.
            canvas.drawArc(arc, -90f, sweep, false, paint);
            // Solid cap dot at the leading edge; alert rings are full and
            // stay a closed ring.
            if (!alertAll && fillFraction < 0.999f) {
                // For example, fraction 0.25 gives a sweep of 90°, angle 0 and radius 153, so the
                // dot sits at (333, 180).
                double angle = Math.toRadians(-90f + sweep);
                float cx = size / 2f + (float) (arc.width() / 2f * Math.cos(angle));
                float cy = size / 2f + (float) (arc.height() / 2f * Math.sin(angle));
                Paint capPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                capPaint.setColor(color);
                canvas.drawCircle(cx, cy, stroke * 0.75f, capPaint);
            }
        }
        return bitmap;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the top alpha byte and keeps the RGB channels.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
