/*
 * Exercises the wake-alarm chain, with PtwWakeAlarmReceiver's onReceive called directly for fire,
 * snooze, stop and sunrise actions. The service it starts is driven by hand through
 * ServiceController, because only the start request is recorded. Every step's state is read back
 * from a PtwWakeAlarmStore on the same application context, and the alarms come from the
 * AlarmManager shadow. setUp hooks MediaPlayer creation so tests can check which sound was played,
 * along with its looping and volume. The static PtwWakeAlarmService.ringing flag is shared state
 * that each test ends with false.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwWakeAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * It uses the same application context that receive() hands to the receiver, so values saved
     * here are the ones the fire path reads.
     */
    private final PtwWakeAlarmStore store = new PtwWakeAlarmStore(app);
    /**
     * played gets each data source a MediaPlayer prepares, and players gets each created player;
     * index 0 is the first sound of the test.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // The shadow reports exact alarms as allowed, so scheduling follows the permitted path.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Every source reports a 60 s duration and no preparation delay, so playback can start
            // right away.
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Calling onReceive directly skips broadcast dispatch, so the receiver's work has finished
     * when this returns.
     */
    private void receive(String action) {
        new PtwWakeAlarmReceiver().onReceive(app, new Intent(action));
    }

    /** The service the receiver started, run through Robolectric's ServiceController. */
    private ServiceController<PtwWakeAlarmService> startedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PtwWakeAlarmService.class.getName(), started.getComponent().getClassName());
        // Popping the next started intent consumes it, so each call matches exactly one start.
        // create then startCommand(0, 1) runs onCreate and onStartCommand with flags 0 and start
        // id 1.
        return Robolectric.buildService(PtwWakeAlarmService.class, started).create().startCommand(0, 1);
    }

    private List<Long> alarmTimes() {
        List<Long> at = new ArrayList<>();
        // Only trigger times are kept; tests check membership, never order.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            at.add(a.getTriggerAtMs());
        }
        return at;
    }

    /** The controller asked the service to stop; the system would then destroy it. */
    private void assertStopped(ServiceController<PtwWakeAlarmService> service) {
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(PtwWakeAlarmService.class.getName(), stopped.getComponent().getClassName());
        // Destroy is run by hand because the shadow records only the stop request.
        service.destroy();
        assertFalse(PtwWakeAlarmService.ringing);
    }

    @Test
    public void fireRingsTheDaysSoundWithTheAlarmNotification() {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 maps today onto a
        // zero-based slot; only today's slot names a sound.
        String[] byDay = {"", "", "", "", "", "", ""};
        byDay[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1] = "bells";
        // 0x7F sets all seven day bits, so the alarm applies whichever day the test runs.
        store.saveConfig(true, 7, 0, 0x7F, 0, 10, 3, "glow", true, true, null, null);
        store.savePack(WakeSchedule.soundByDayToString(byDay), 20, 10, 80, "pulse");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The alarm stream starts muted so the check below can see the service raise it to
        // audibleFloor(0, max).
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

        receive(PtwWakeAlarmReceiver.ACTION_FIRE);
        ServiceController<PtwWakeAlarmService> service = startedService();
        assertTrue(PtwWakeAlarmService.ringing);
        // The bundled tone is addressed as an android.resource URI of the raw resource and
        // compared as a DataSource.
        assertEquals(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ptw_tone_bells)), played.get(0));
        MediaPlayer player = players.get(0);
        assertTrue(player.isLooping());
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0.01f);
        // This advances the main looper's clock by 11 s, running the posted volume steps; the
        // volume goes from 0.2 to 0.8 over that span.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(0.8f, shadowOf(player).getLeftVolume(), 0.01f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        assertEquals(WakeSchedule.audibleFloor(0, max), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        // The foreground notification carries the alarm channel, a full-screen intent routing to
        // wake_alarm, and the actions snooze then stop, in that order.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ptw_wake_alarm", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ptw_wake_alarm"));
        assertEquals("wake_alarm", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("ptw_route"));
        assertEquals(PtwWakeAlarmReceiver.ACTION_SNOOZE, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals(PtwWakeAlarmReceiver.ACTION_STOP, shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction());

        // Destroying the service must clear ringing, cancel vibration and release the player,
        // which leaves it in END.
        service.destroy();
        assertFalse(PtwWakeAlarmService.ringing);
        assertTrue(shadowOf(vibrator).isCancelled());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void snoozePastTheLimitDismisses() {
        // With this config, the ring plays the default alarm URI and does not vibrate. One snooze
        // is allowed, so the second snooze goes past the limit.
        store.saveConfig(true, 7, 0, 0x7F, 0, 5, 1, "system", false, true, null, null);
        receive(PtwWakeAlarmReceiver.ACTION_FIRE);
        ServiceController<PtwWakeAlarmService> service = startedService();
        assertTrue(PtwWakeAlarmService.ringing);
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), played.get(0));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(store.sessionRingAt() > 0);

        // The first snooze counts 1, asks the service to stop, schedules an alarm at snoozeUntil
        // and posts the snoozed notification.
        receive(PtwWakeAlarmReceiver.ACTION_SNOOZE);
        assertEquals(1, store.snoozeCount());
        assertStopped(service);
        long until = store.snoozeUntil();
        assertTrue(alarmTimes().contains(until));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(PtwWakeAlarmController.NOTIF_SNOOZED));

        // A snooze past the limit dismisses instead: the session is cleared, a dismissal time is
        // stored, and a stop is requested again. The snoozed notification and the snooze alarm are
        // both removed.
        receive(PtwWakeAlarmReceiver.ACTION_SNOOZE);
        assertEquals(0, store.sessionRingAt());
        assertTrue(store.lastDismissedAt() > 0);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(nm).getNotification(PtwWakeAlarmController.NOTIF_SNOOZED));
        assertFalse(alarmTimes().contains(until));
    }

    @Test
    public void stopDuringTheSunriseEndsTheSessionAndSkipsThatRing() {
        // The ring is set 20 minutes from now with a 30-minute lead, so the sunrise phase is
        // already due when ACTION_SUNRISE arrives.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 20);
        int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
        store.saveConfig(true, hour, minute, 0x7F, 30, 10, 3, "chime", true, true, null, null);
        PtwWakeAlarmController.rearm(app);
        long ring = store.scheduledAt();
        // Sunrise runs the service in the foreground under the sunrise notification and channel,
        // without ringing, and ties the session to the upcoming ring.
        receive(PtwWakeAlarmReceiver.ACTION_SUNRISE);
        ServiceController<PtwWakeAlarmService> service = startedService();
        assertFalse(PtwWakeAlarmService.ringing);
        assertEquals(PtwWakeAlarmController.NOTIF_SUNRISE, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(PtwWakeAlarmController.CHANNEL_SUNRISE, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        assertEquals(ring, store.sessionRingAt());

        // Stopping during sunrise clears the session and marks the ring's own day as skipped.
        // scheduledAt then moves to the next ring after that one.
        receive(PtwWakeAlarmReceiver.ACTION_STOP);
        assertEquals(0, store.sessionRingAt());
        assertStopped(service);
        assertEquals(WakeSchedule.ymd(ring, TimeZone.getDefault()), store.skipDay());
        assertEquals(WakeSchedule.nextRing(ring, TimeZone.getDefault(), hour, minute, 0x7F, null), store.scheduledAt());
    }

    @Test
    public void configuredAlarmRearmsOnBoot() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 2);
        int hour = c.get(Calendar.HOUR_OF_DAY), minute = c.get(Calendar.MINUTE);
        store.saveConfig(true, hour, minute, 0x7F, 15, 10, 3, "chime", true, true, null, null);
        // The broadcast is limited to this package so it reaches the app's boot receiver; idling
        // the main looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        // Both the ring two hours ahead and its lead alarm 15 minutes earlier must be armed after
        // boot.
        long ring = WakeSchedule.nextRing(System.currentTimeMillis(), TimeZone.getDefault(), hour, minute, 0x7F, null);
        assertEquals(ring, store.scheduledAt());
        assertTrue(alarmTimes().contains(ring));
        assertTrue(alarmTimes().contains(ring - 15 * 60_000L));
    }

    private JSObject call(Bridge bridge, String method, String json) throws Exception {
        // JSObject parses the JSON-like text, so unquoted keys work in the strings passed here.
        return AppHost.call(bridge, "PtwWakeAlarm", method, new JSObject(json));
    }

    @Test
    public void pluginJobThroughTheBridge() throws Exception {
        // Notification permission is granted up front so configure can schedule rather than stop
        // at a permission check.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            Bridge b = c.get().getBridge();
            JSObject s = call(b, "configure", "{enabled:true,hour:6,minute:30,days:[1,2,3,4,5],maxSnoozes:2}");
            // Days 1 to 5 become bits 1 to 5: 2+4+8+16+32 = 62 = 0x3E, the mask this expected ring
            // is computed with.
            long ring = WakeSchedule.nextRing(System.currentTimeMillis(), TimeZone.getDefault(), 6, 30, 0x3E, null);
            assertEquals(ring, s.getLong("atMillis"));
            assertTrue(s.getBoolean("scheduled"));
            assertEquals(2, call(b, "getStatus", "{}").getInt("maxSnoozes"));
            // A timestamp in the past is rejected with this message instead of being scheduled.
            assertEquals("atMillis must be a future timestamp (ms)", call(b, "schedule", "{atMillis:1}").getString("message"));
            long at = System.currentTimeMillis() + 3_600_000L;
            assertEquals(at, call(b, "schedule", "{atMillis:" + at + "}").getLong("atMillis"));

            // The test call opens a session whose ring time is among the scheduled alarms, which
            // lets snooze and dismiss act on it.
            call(b, "test", "{seconds:30,leadSeconds:20}");
            assertTrue(alarmTimes().contains(store.sessionRingAt()));
            s = call(b, "snooze", "{}");
            assertTrue(s.getBoolean("snoozed"));
            assertEquals(1, s.getInt("snoozeCount"));
            s = call(b, "dismiss", "{}");
            assertEquals(0, store.sessionRingAt());
            // Dismissing the test session falls back to the configured weekday ring computed
            // above.
            assertEquals(ring, s.getLong("atMillis"));
            call(b, "cancel", "{}");
            assertFalse(call(b, "getStatus", "{}").getBoolean("enabled"));
            // Cancel turns the alarm off and leaves no alarm scheduled.
            assertTrue(alarmTimes().isEmpty());

            call(b, "setScreen", "{keepOn:true,brightness:0.5}");
            // The screen settings reach the window only after the posted main-thread work runs.
            ShadowLooper.idleMainLooper();
            WindowManager.LayoutParams lp = c.get().getWindow().getAttributes();
            assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            assertEquals(0.5f, lp.screenBrightness, 0.001f);
        }
    }
}
