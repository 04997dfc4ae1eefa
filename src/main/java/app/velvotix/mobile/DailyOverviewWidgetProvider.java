/*
 * Renders the day-summary widget from the WidgetStore day payload, which has three outcomes: no
 * payload, a payload for another day, or today's plan. fill sets the header views that every
 * outcome shares, and wide cells additionally get up to five plan rows, limited by a capacity
 * derived from the cell height. The four id arrays are parallel, so index i across them addresses
 * one row. Unlike the current-task widget, no alarm is armed; rebuilds come from onUpdate, resizes
 * and requestUpdate.
 */
package app.velvotix.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "Today at a glance": count, progress bar, the next task and, on wide
 * cells, up to five rows of the plan.
 */
public class DailyOverviewWidgetProvider extends AppWidgetProvider {
    /** Row view ids in layout order. */
    private static final int[] ROW = {
            R.id.do_row1, R.id.do_row2, R.id.do_row3, R.id.do_row4, R.id.do_row5};
    /**
     * Parallel to ROW: the same index addresses the same row in each array.
     */
    private static final int[] DOT = {
            R.id.do_dot1, R.id.do_dot2, R.id.do_dot3, R.id.do_dot4, R.id.do_dot5};
    private static final int[] TIME = {
            R.id.do_time1, R.id.do_time2, R.id.do_time3, R.id.do_time4, R.id.do_time5};
    private static final int[] NAME = {
            R.id.do_name1, R.id.do_name2, R.id.do_name3, R.id.do_name4, R.id.do_name5};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, build(context, manager, id));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle newOptions) {
        manager.updateAppWidget(id, build(context, manager, id));
    }

    @Override
    public void onEnabled(Context context) {
        PtwWidgetWorker.ensureScheduled(context);
    }

    /**
     * Rebuilds every placed instance, isolating failures per widget.
     */
    static void requestUpdate(Context context) {
        int[] ids = WidgetStore.ids(context, DailyOverviewWidgetProvider.class);
        if (ids.length == 0) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids) {
            try {
                manager.updateAppWidget(id, build(context, manager, id));
            } catch (Exception ex) {
                // never let one widget's failure starve the rest
            }
        }
    }

    static RemoteViews build(Context context, AppWidgetManager manager, int id) {
        return build(context, WidgetStore.sizeDp(manager, id), id);
    }

    static RemoteViews build(Context context, int[] size, int widgetId) {
        boolean wide = size[0] >= 200;
        // Defaults to 3 when the height is unknown. Otherwise (height - 92) / 22 is clamped to
        // 1–5: for example, 180 dp gives 4, 100 dp gives 1, and 300 dp gives 5.
        int rowCapacity = 3;
        if (size[1] > 0) {
            rowCapacity = Math.max(1, Math.min(ROW.length, (size[1] - 92) / 22));
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                wide ? R.layout.widget_daily_overview_wide : R.layout.widget_daily_overview_small);
        // Set before any branch, so every outcome opens the daily view.
        rv.setOnClickPendingIntent(R.id.do_root, PendingIntent.getActivity(context, 7200,
                WidgetStore.openApp(context, "daily", null),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        JSONObject d = WidgetStore.json(context, WidgetStore.KEY_DAY);
        long now = System.currentTimeMillis();
        // Prefers the payload's own updatedAt, then the stored KEY_DAY_AT, and is 0 without a
        // payload.
        long syncedAt = d == null ? 0 : d.optLong("updatedAt",
                WidgetStore.prefs(context).getLong(WidgetStore.KEY_DAY_AT, 0));
        String forDay = d == null ? "" : d.optString("dayKey", "");
        boolean todayPlan = WidgetStore.todayKey().equals(forDay);
        if (d == null) {
            fill(rv, context.getString(R.string.widget_today), "", 0,
                    context.getString(R.string.widget_day_first_open), wide);
            rv.setTextViewText(R.id.do_updated, context.getString(R.string.widget_not_synced));
            if (wide) hideRows(rv, wide);
            return rv;
        }
        // A payload with no dayKey is not treated as another day and falls through to normal
        // rendering.
        if (!forDay.isEmpty() && !todayPlan) {
            // never show another day's plan as today's
            fill(rv, context.getString(R.string.widget_today), "", 0,
                    context.getString(R.string.widget_new_day), wide);
            rv.setTextViewText(R.id.do_updated, context.getString(R.string.widget_updated_stale,
                    WidgetStore.when(context, syncedAt)));
            rv.setTextColor(R.id.do_updated, context.getColor(R.color.ptw_w_alert));
            if (wide) hideRows(rv, wide);
            return rv;
        }
        // Accepts the row list under either "rows" or "tasks".
        JSONArray rows = d.optJSONArray("rows");
        if (rows == null) rows = d.optJSONArray("tasks");
        // Explicit total and done fields win; otherwise the values are derived from the rows.
        int total = d.has("total") ? d.optInt("total") : (rows != null ? rows.length() : 0);
        int done = d.optInt("done", countDone(rows));
        // For example, 2 of 3 gives 66.67, rounded to 67; a total of 0 gives 0.
        int percent = total > 0 ? Math.round(done * 100f / total) : 0;
        String dateLabel = d.optString("dateLabel", "");
        // Only wide cells show the date, and never when the label is just "Today".
        String title = wide && !dateLabel.isEmpty() && !"Today".equalsIgnoreCase(dateLabel)
                ? context.getString(R.string.widget_today_date, dateLabel)
                : context.getString(R.string.widget_today);
        JSONObject next = d.optJSONObject("next");
        String tease;
        // Precedence: empty day, all done, a named next task, then a count of what is left.
        if (total == 0) {
            tease = context.getString(R.string.widget_day_empty);
        } else if (done >= total) {
            tease = context.getString(R.string.widget_day_all_done);
        } else if (next != null && !next.optString("name", "").isEmpty()) {
            String time = next.optString("timeLabel", "");
            tease = context.getString(R.string.widget_next,
                    next.optString("name") + (time.isEmpty() ? "" : " · " + time));
        } else {
            tease = context.getString(R.string.widget_day_left, total - done);
        }
        // Blank for an empty day; the small layout uses a compact form such as "2/5".
        String count = total == 0 ? ""
                : wide ? context.getString(R.string.widget_done_of, done, total)
                : done + "/" + total;
        fill(rv, title, count, percent, tease, wide);
        // When syncedAt is 0 the label is blank, even though stale evaluates true.
        boolean stale = now - syncedAt > WidgetStore.STALE_MS;
        rv.setTextViewText(R.id.do_updated, syncedAt <= 0 ? ""
                : stale ? context.getString(R.string.widget_updated_stale, WidgetStore.when(context, syncedAt))
                : context.getString(R.string.widget_updated, WidgetStore.when(context, syncedAt)));
        rv.setTextColor(R.id.do_updated, context.getColor(stale
                ? R.color.ptw_w_alert : R.color.ptw_w_muted));
        if (wide) {
            int muted = context.getColor(R.color.ptw_w_muted);
            int text = context.getColor(R.color.ptw_w_text);
            // Every slot is set either visible or gone, so each build fully determines all five
            // rows.
            for (int i = 0; i < ROW.length; i++) {
                JSONObject row = (rows != null && i < rows.length()) ? rows.optJSONObject(i) : null;
                if (row == null || i >= rowCapacity) {
                    rv.setViewVisibility(ROW[i], View.GONE);
                    continue;
                }
                boolean rowDone = row.optBoolean("completed", false);
                rv.setViewVisibility(ROW[i], View.VISIBLE);
                rv.setTextViewText(TIME[i], row.optString("timeLabel", ""));
                rv.setTextViewText(NAME[i], (rowDone
                        ? "✓ " : "") + row.optString("name", ""));
                rv.setTextColor(NAME[i], rowDone ? muted : text);
                // The pillar colour falls back to the accent colour when missing or unparsable.
                rv.setTextColor(DOT[i], WidgetStore.parseColor(
                        row.optString("pillarColor", ""), context.getColor(R.color.ptw_w_accent)));
            }
        }
        return rv;
    }

    /**
     * Null rows give 0; entries that are not objects are skipped.
     */
    private static int countDone(JSONArray rows) {
        if (rows == null) return 0;
        int done = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optBoolean("completed", false)) done++;
        }
        return done;
    }

    private static void fill(RemoteViews rv, String title, String count, int percent, String tease, boolean wide) {
        rv.setTextViewText(R.id.do_title, title);
        rv.setTextViewText(R.id.do_count, count);
        // percent is on the 0–100 scale, matching the bar's max of 100.
        rv.setProgressBar(R.id.do_progress, 100, percent, false);
        rv.setTextViewText(R.id.do_next, tease);
    }

    private static void hideRows(RemoteViews rv, boolean wide) {
        if (!wide) return;
        // Hides all five row slots.
        for (int row : ROW) rv.setViewVisibility(row, View.GONE);
    }
}
