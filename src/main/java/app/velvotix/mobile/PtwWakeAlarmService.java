/*
 * Runs a firing wake alarm as a foreground service driven by two intent actions. The sunrise
 * action only brings the service to the foreground under the sunrise notice for the stored session
 * ring time. The start action replaces that with the alarm notice, cancels the sunrise notice and
 * restarts ringing. Ringing reads the store for the day's sound, the volume ramp and the vibration
 * settings, plays through a MediaPlayer, and raises the volume in steps posted to a main-looper
 * handler. stopRinging, also called from onDestroy, clears the handler, releases the player and
 * cancels vibration, and the static ringing flag follows that state.
 */
package app.velvotix.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/**
 * The foreground service of a firing wake alarm. WAKE_ALARM_SUNRISE_FG shows the sunrise notice;
 * WAKE_ALARM_START rings: the day's sound with a volume ramp, vibration and a full-screen alarm
 * notification with snooze and dismiss. Stopping the service ends all of it.
 */
public class PtwWakeAlarmService extends Service {

    private static final String TAG = "PtwWakeAlarm";
    static final String ACTION_SUNRISE_FG = "app.velvotix.mobile.action.WAKE_ALARM_SUNRISE_FG";
    static final String ACTION_START = "app.velvotix.mobile.action.WAKE_ALARM_START";
    static final String CHANNEL_ALARM = "ptw_wake_alarm";
    static final int NOTIF_ALARM = 4301;
    static final int REQ_NOTIF_OPEN_ALARM = 72;
    /**
     * Interval between volume steps; a 30 s ramp gives about 60 steps.
     */
    private static final long RAMP_STEP_MS = 500L;

    /** True while the alarm sounds. */
    static volatile boolean ringing;

    /**
     * Holds both the ramp steps and the pending restarts of a voice clip, so one
     * removeCallbacksAndMessages(null) call cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Measured with elapsedRealtime, which is monotonic, so changing the wall clock does not
     * change the ramp.
     */
    private long rampStartedAt;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is driven only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches neither branch and only ensures the channel.
        String action = intent == null ? null : intent.getAction();
        // Both branches post to a channel, and startForeground needs the channel to exist first;
        // creating an existing channel again just updates it.
        ensureAlarmChannel();
        if (ACTION_SUNRISE_FG.equals(action)) {
            PtwWakeAlarmController.ensureSunriseChannel(this);
            // 0 when no session has been started.
            long ring = new PtwWakeAlarmStore(this).sessionRingAt();
            startForeground(PtwWakeAlarmController.NOTIF_SUNRISE,
                    PtwWakeAlarmController.buildSunriseNotification(this, ring));
        } else if (ACTION_START.equals(action)) {
            startForeground(NOTIF_ALARM, buildAlarmNotification());
            // The sunrise notice was this service's foreground notice until now, so only now can
            // it be cancelled.
            PtwWakeAlarmController.cancelNotif(this, PtwWakeAlarmController.NOTIF_SUNRISE);
            // A ring arriving while one sounds starts it over.
            stopRinging();
            startRinging();
        }
        // If the process is killed, the system does not recreate the service, so a lost ring does
        // not resume by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the service must silence the player and vibrator, or they keep running after
        // the service is gone.
        stopRinging();
        super.onDestroy();
    }

    private void startRinging() {
        PtwWakeAlarmStore store = new PtwWakeAlarmStore(this);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so this gives 0 to 6; Monday maps to
        // 1.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        String sound = WakeSchedule.soundForDay(store.sound(), store.soundByDay(), day);
        String raw = WakeSchedule.rawName(sound);
        // getIdentifier returns 0 for a name with no raw resource, and a null raw name is also
        // treated as 0, so both fall back to the default alarm tone.
        int res = raw == null ? 0 : getResources().getIdentifier(raw, "raw", getPackageName());
        // "system", and a clip the app does not ship, play the phone's alarm tone.
        Uri uri = res != 0
                ? Uri.parse("android.resource://" + getPackageName() + "/" + res)
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // A voice sound that fell back to the system tone loops like any other sound.
        boolean voice = res != 0 && WakeSchedule.isVoice(sound);

        AudioManager audio = getSystemService(AudioManager.class);
        if (store.keepAudible() && audio != null) {
            // The alarm stream is set to the floor WakeSchedule computes from its current and
            // maximum volume; a floor of 0 leaves the stream as it is.
            int floor = WakeSchedule.audibleFloor(audio.getStreamVolume(AudioManager.STREAM_ALARM),
                    audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
            if (floor > 0) audio.setStreamVolume(AudioManager.STREAM_ALARM, floor, 0);
        }

        // The same attributes go to the player and to the vibrator, so both run as alarm usage.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Stored percentages become fractions: with the defaults, 20 gives 0.2 at the start and
        // 100 gives 1.0 at the end of a 30 000 ms ramp.
        final float start = store.rampStartPct() / 100f;
        final float target = store.maxVolumePct() / 100f;
        final long duration = store.rampSeconds() * 1000L;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(attrs);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(this, uri);
            if (voice) {
                // A voice clip plays again after a pause; other sounds loop without one.
                player.setOnCompletionListener(p -> handler.postDelayed(p::start, WakeSchedule.VOICE_GAP_MS));
            } else {
                player.setLooping(true);
            }
            // Volume is set at elapsed 0 before start, so playback begins at the ramp's start
            // level rather than full volume.
            float v = WakeSchedule.rampVolume(0, start, duration, target);
            player.setVolume(v, v);
            // prepare is synchronous, so a bad data source throws here and is handled in the
            // catch.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // The alarm still vibrates and shows its notice.
            Log.w(TAG, "could not play the alarm sound " + uri, e);
            // The player is released and nulled, so the ramp steps and stopRinging both skip it.
            player.release();
            player = null;
        }
        // Timed after prepare, so the ramp counts from when playback began or failed.
        rampStartedAt = SystemClock.elapsedRealtime();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.elapsedRealtime() - rampStartedAt;
                float v = WakeSchedule.rampVolume(elapsed, start, duration, target);
                if (player != null) player.setVolume(v, v);
                // The step reposts itself until elapsed reaches the duration; with a 0 s ramp it
                // runs once and stops.
                if (elapsed < duration) handler.postDelayed(this, RAMP_STEP_MS);
            }
        }, RAMP_STEP_MS);

        if (store.vibrate()) {
            vibrator = getSystemService(Vibrator.class);
            if (vibrator != null) {
                // Repeats from the start of the pattern until cancelled.
                vibrator.vibrate(VibrationEffect.createWaveform(
                        WakeSchedule.vibrationPattern(store.vibePattern()), 0), attrs);
            }
        }
        ringing = true;
    }

    private void stopRinging() {
        // Pending callbacks are removed before the player is released, so no queued start reaches
        // a released player.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        ringing = false;
    }

    /** The alarm channel; silent, since the service plays the sound and vibrates itself. */
    private void ensureAlarmChannel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch =
                new NotificationChannel(CHANNEL_ALARM, "Wake-Up alarm", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("The ringing Wake-Up alarm.");
        // No channel sound or vibration, since the service already plays and vibrates itself.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /** The ringing notice: full-screen onto the wake_alarm page, with snooze and dismiss. */
    private Notification buildAlarmNotification() {
        // The same PendingIntent serves both a tap and the full-screen launch.
        PendingIntent open = PtwWakeAlarmController.openApp(this, REQ_NOTIF_OPEN_ALARM, "wake_alarm");
        long ring = new PtwWakeAlarmStore(this).sessionRingAt();
        return new NotificationCompat.Builder(this, CHANNEL_ALARM)
                .setSmallIcon(R.drawable.ic_stat_ptw)
                .setContentTitle("Wake up")
                .setContentText("Alarm for " + PtwWakeAlarmController.clock(this, ring) + ".")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(0, "Snooze", PtwWakeAlarmController.snoozeAction(this))
                .addAction(0, "Dismiss", PtwWakeAlarmController.dismissAction(this))
                .build();
    }
}
