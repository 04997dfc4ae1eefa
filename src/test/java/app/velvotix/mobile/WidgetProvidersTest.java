/*
 * Robolectric tests that write JSON into WidgetStore's preferences, build the current-task and
 * daily-overview widgets at given sizes, inflate the RemoteViews into real views, and read their
 * texts, visibility and progress. Each show replaces the field view, so the helpers text and
 * visible always read the latest build. Each test writes its state and then builds, because the
 * providers read the stored JSON at build time.
 */
package app.velvotix.mobile;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Widget sizes as {width, height} in dp; a height of 0 is used for the sizes that are not
     * about rows.
     */
    private static final int[] SMALL = {120, 0}, WIDE = {250, 0};
    private View view;

    private void store(String key, String json) {
        // commit writes before returning, so the next build reads the new JSON.
        WidgetStore.prefs(app).edit().putString(key, json).commit();
    }

    /** Applies the built views to a real view tree, as the launcher does. */
    private void show(RemoteViews rv) {
        view = rv.apply(app, new FrameLayout(app));
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void task(String fields) throws Exception {
        // org.json accepts the unquoted keys and single quotes; "at" is set to the current time on
        // each write.
        JSONObject d = new JSONObject("{hasTask:true,taskId:'t1',name:'Write',pillar:'Work',hasWindow:true,"
                + "totalMs:7200000," + fields + "}").put("at", System.currentTimeMillis());
        store("current_task_json", d.toString());
    }

    @Test
    public void currentTaskStates() throws Exception {
        long now = System.currentTimeMillis();
        show(CurrentTaskWidgetProvider.build(app, SMALL, 1));
        assertEquals("Nothing right now", text(R.id.ct_name));
        assertEquals("Open the app", text(R.id.ct_state));
        assertFalse(visible(R.id.ct_chrono));

        // An end 90 minutes ahead reads as "1 h 30 min left".
        task("endMs:" + (now + 90 * 60_000L));
        show(CurrentTaskWidgetProvider.build(app, WIDE, 1));
        assertEquals("Write", text(R.id.ct_name));
        assertTrue(text(R.id.ct_state), text(R.id.ct_state).startsWith("1 h 30 min left · ends "));
        assertEquals("Now · Work", text(R.id.ct_eyebrow));
        assertTrue(visible(R.id.ct_chrono));

        // 1,500,000 ms is 25 minutes; while paused, the chronometer is hidden.
        task("paused:true,pausedRemainingMs:1500000,endMs:0");
        show(CurrentTaskWidgetProvider.build(app, SMALL, 1));
        assertEquals("Paused · 25 min left", text(R.id.ct_state));
        assertFalse(visible(R.id.ct_chrono));

        task("endMs:" + (now - 10 * 60_000L));
        show(CurrentTaskWidgetProvider.build(app, SMALL, 1));
        assertEquals("Over time", text(R.id.ct_state));

        // Over by more than three hours: stale, so nothing is shown as now.
        task("endMs:" + (now - 4 * 60 * 60_000L));
        show(CurrentTaskWidgetProvider.build(app, SMALL, 1));
        assertEquals("Nothing right now", text(R.id.ct_name));
    }

    @Test
    public void dailyOverviewStates() throws Exception {
        show(DailyOverviewWidgetProvider.build(app, SMALL, 2));
        assertEquals("Open the app once to see your day here", text(R.id.do_next));
        assertEquals("Not synced yet", text(R.id.do_updated));

        // A dayKey that is not today asks for a new plan instead of listing old rows.
        store("daily_overview_json", "{dayKey:'2000-01-01',updatedAt:1}");
        show(DailyOverviewWidgetProvider.build(app, SMALL, 2));
        assertEquals("A new day: open the app to plan it", text(R.id.do_next));

        String day = "{dayKey:'" + WidgetStore.todayKey() + "',updatedAt:" + System.currentTimeMillis();
        String rows = ",rows:[{name:'Read',completed:true},{name:'Gym',timeLabel:'18:00'},{name:'Cook'}]";
        // Two rows, both completed, and no next entry count as all done, 2/2.
        store("daily_overview_json", day + ",rows:[{completed:true},{completed:true}]}");
        show(DailyOverviewWidgetProvider.build(app, SMALL, 2));
        assertEquals("All done for today", text(R.id.do_next));
        assertEquals("2/2", text(R.id.do_count));

        store("daily_overview_json", day + rows + ",next:{name:'Gym',timeLabel:'18:00'}}");
        show(DailyOverviewWidgetProvider.build(app, WIDE, 2));
        assertEquals("Next: Gym · 18:00", text(R.id.do_next));
        assertEquals("1 of 3 done", text(R.id.do_count));
        // One of three done gives 33, since 100 / 3 is cut down to a whole number.
        assertEquals(33, ((ProgressBar) view.findViewById(R.id.do_progress)).getProgress());
        assertTrue(visible(R.id.do_row3));
        // A completed row is shown with a check mark before its name.
        assertEquals("✓ Read", text(R.id.do_name1));

        // 136 dp high holds (136 - 92) / 22 = 2 rows.
        show(DailyOverviewWidgetProvider.build(app, new int[]{250, 136}, 2));
        assertTrue(visible(R.id.do_row2));
        assertFalse(visible(R.id.do_row3));
    }
}
