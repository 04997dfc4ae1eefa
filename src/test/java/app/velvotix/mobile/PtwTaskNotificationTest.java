/*
 * Exercises the persistent task notification in two ways. The first test goes through the plugin:
 * each plugin call queues a service start, which runStarted pops and feeds by hand to one shared
 * service instance, and the posted notification is then read back from the NotificationManager
 * shadow. The second test sends ACTION_SYNC intents straight to the service to check the paused,
 * overtime and untimed layouts. The service field and the static sForeground flag carry state from
 * call to call, so the order of calls within each test matters.
 */
package app.velvotix.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwTaskNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Built on first use and then reused, so later intents reach the same service object and its
     * state.
     */
    private ServiceController<PtwTaskNotificationService> service;

    private JSObject task(String id, int remaining) {
        JSObject d = new JSObject();
        d.put("taskId", id);
        d.put("name", "Write " + id);
        d.put("pillar", "Work");
        d.put("hasWindow", true);
        d.put("remainingSeconds", remaining);
        d.put("totalSeconds", 3600);
        return d;
    }

    /** Runs the intent the plugin started, if any, in the (one) service. */
    private Intent runStarted() {
        // Robolectric records a started service without running it; this pops the next recorded
        // intent, and null means the plugin started nothing.
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) return null;
        if (service == null) service = Robolectric.buildService(PtwTaskNotificationService.class, i).create();
        // onStartCommand is called by hand because Robolectric does not deliver the start itself.
        service.get().onStartCommand(i, 0, 1);
        return i;
    }

    private Notification shown() {
        Notification n = shadowOf(nm).getNotification(PtwTaskNotificationService.NOTIF_ID);
        assertNotNull(n);
        return n;
    }

    private static String text(Notification n) {
        // Joining title and text lets a single assertion check both and report both on failure.
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pluginStartsUpdatesHidesAndStopsTheNotification() throws Exception {
        // With POST_NOTIFICATIONS granted, the plugin reports granted: true.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The static flag is reset so the test starts from a known value.
        PtwTaskNotificationService.sForeground = false;
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            String plugin = "PtwTaskNotification";
            assertTrue(AppHost.call(bridge, plugin, "startPersistentTask", task("a", 1500))
                    .getBool("granted"));
            assertTrue(runStarted().getBooleanExtra("fgStart", false));
            assertTrue(PtwTaskNotificationService.sForeground);
            Notification n = shown();
            // 1500 remaining seconds reads as 25 min. The end clock time depends on the current
            // time, so only the prefix is checked.
            assertTrue(text(n), text(n).startsWith("Write a | 25 min left · ends "));
            assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
            // Progress is elapsed seconds: 3600 total minus 1500 remaining gives 2100.
            assertEquals(2100, n.extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals("current_task", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ptw_route"));

            // Already foreground: a plain start updates the same notification.
            AppHost.call(bridge, plugin, "updatePersistentTask", task("a", 600));
            // Once the service is in the foreground, the next start has no fgStart extra, and a
            // count of 1 shows the same notification id was updated.
            assertFalse(runStarted().hasExtra("fgStart"));
            assertTrue(text(shown()).startsWith("Write a | 10 min left"));
            assertEquals(1, shadowOf(nm).size());

            // The user swipes it away: the task stays hidden until another task id comes.
            service.get().onStartCommand(shadowOf(shown().deleteIntent).getSavedIntent(), 0, 2);
            assertFalse(PtwTaskNotificationService.sForeground);
            assertEquals(0, shadowOf(nm).size());
            assertTrue(AppHost.call(bridge, plugin, "updatePersistentTask", task("a", 500))
                    .getBool("hidden"));
            assertNull(shadowOf(app).getNextStartedService());
            // A new task id clears the hidden state. Its 500 s, which is 8 min 20 s, shows as 9
            // min, so a partial minute counts as a whole one.
            AppHost.call(bridge, plugin, "updatePersistentTask", task("b", 500));
            assertTrue(runStarted().getBooleanExtra("fgStart", false));
            assertTrue(text(shown()).startsWith("Write b | 9 min left"));
            assertFalse(PtwTaskNotificationService.isHidden(app, "a"));

            AppHost.call(bridge, plugin, "stopPersistentTask", null);
            // stopPersistentTask starts the service with ACTION_STOP, which removes the
            // notification and clears sForeground.
            assertEquals(PtwTaskNotificationService.ACTION_STOP, runStarted().getAction());
            assertEquals(0, shadowOf(nm).size());
            assertFalse(PtwTaskNotificationService.sForeground);

            JSObject live = AppHost.call(bridge, plugin, "getLiveUpdateStatus", null);
            assertFalse(live.getBool("supported"));
            assertFalse(live.getBool("allowed"));
            assertTrue(live.getBool("notificationsEnabled"));
        }
    }

    @Test
    public void pausedFreezesOvertimeCountsUpUntimedHasNoTime() {
        // This service is built without an intent; each case below calls onStartCommand directly.
        service = Robolectric.buildService(PtwTaskNotificationService.class).create();
        // The base intent is copied for each case so that extras from one case never reach the
        // next; the times go in as long extras.
        Intent i = new Intent(PtwTaskNotificationService.ACTION_SYNC).putExtra("taskId", "t")
                .putExtra("name", "Run").putExtra("hasWindow", true).putExtra("totalSeconds", 3600L);
        long now = System.currentTimeMillis();

        // While paused, the remaining 1500 s shows as a static 25 min with no chronometer.
        service.get().onStartCommand(new Intent(i).putExtra("paused", true).putExtra("remainingSeconds", 1500L), 0, 1);
        Notification n = shown();
        assertEquals("Run | Paused · 25 min left", text(n));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // In overtime the chronometer counts up from when = now − 600 000 ms (600 s overdue, with
        // 2 s of slack), and progress is full at the 3600 total.
        service.get().onStartCommand(new Intent(i).putExtra("isOvertime", true).putExtra("overtimeSeconds", 600L), 0, 2);
        n = shown();
        assertTrue(text(n), text(n).startsWith("Run | Over time · was due "));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(now - 600_000L, n.when, 2000L);
        assertEquals(3600, n.extras.getInt(Notification.EXTRA_PROGRESS));

        // Without a window there is no time text, and a progress max of 0 leaves no bar.
        service.get().onStartCommand(new Intent(i).putExtra("hasWindow", false), 0, 3);
        n = shown();
        assertEquals("Run | In progress", text(n));
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }
}
