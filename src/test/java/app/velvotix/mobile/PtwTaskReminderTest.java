/*
 * Tests the task reminder plugin against the AlarmManager and NotificationManager shadows.
 * scheduleAll sets an alarm that fireNextAlarm delivers to the receiver by hand. The posted
 * reminder is then snoozed, all reminders are cancelled, and a second schedule fires inside a
 * quiet window and posts nothing.
 */
package app.velvotix.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwTaskReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Robolectric never fires alarms, so the saved intent behind the next alarm's PendingIntent
     * goes straight to a new receiver.
     */
    private void fireNextAlarm() {
        new PtwTaskReminderReceiver().onReceive(app,
                shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent());
    }

    @Test
    public void pluginSchedulesFiresSnoozesCancelsAndKeepsQuiet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge bridge = c.get().getBridge();
            String plugin = "PtwTaskReminder";
            // One minute ahead keeps the alarm in the future.
            long at = System.currentTimeMillis() + 60_000L;
            // The JSON is left open after "config:" so that each call can append its own config
            // object.
            String entry = "{entries:[{id:'r1',taskId:7,at:" + at + ",title:'Start Write'}],config:";
            JSObject status = AppHost.call(bridge, plugin, "scheduleAll", new JSObject(entry + "{snoozeMin:5}}"));
            assertEquals(1, (int) status.getInteger("scheduled"));
            assertEquals(at, (long) status.getLong("nextAt"));

            fireNextAlarm();
            // The tag is built from taskId 7. The snoozeMin of 5 gives the second action its
            // label.
            Notification n = shadowOf(nm).getNotification("ptw-rem-7", PtwTaskReminderController.NOTIF_ID);
            assertEquals("Start Write", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Snooze 5 min", n.actions[1].title.toString());

            status = AppHost.call(bridge, plugin, "snooze", new JSObject("{taskId:7,gen:'7'}"));
            assertTrue(status.getBool("snoozed"));
            // The snooze moves the next alarm 5 × 60 000 ms from now, within 2 s of slack, and
            // removes the posted notification.
            assertEquals(System.currentTimeMillis() + 300_000L, (long) status.getLong("nextAt"), 2000L);
            assertEquals(0, shadowOf(nm).size());

            status = AppHost.call(bridge, plugin, "cancelAll", null);
            assertEquals(0, (int) status.getInteger("scheduled"));

            // Inside the quiet window the fired reminder posts nothing.
            Calendar now = Calendar.getInstance();
            // The quiet window runs from the current minute of the day to two minutes later,
            // wrapped modulo 1440 (so 1439 gives 1), which puts the firing inside it.
            int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // A new id and taskId keep this entry apart from the one already cancelled.
            AppHost.call(bridge, plugin, "scheduleAll", new JSObject(entry.replace("r1", "r2").replace("taskId:7", "taskId:8")
                    + "{quietFrom:" + minute + ",quietTo:" + (minute + 2) % 1440 + "}}"));
            fireNextAlarm();
            assertEquals(0, shadowOf(nm).size());
            // Even a reminder that posts nothing in quiet hours leaves the scheduled count.
            assertEquals(0, (int) AppHost.call(bridge, plugin, "getStatus", null).getInteger("scheduled"));
        }
    }
}
