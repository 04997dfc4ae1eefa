package app.velvotix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Mutes the media stream while the recognizer is listening, so the dictation start/stop chime is
 * not picked up by the microphone. The mute is undone by an idempotent releaseNow(); the muted
 * state also persists so it can be undone after a process death.
 */
final class SpeechBeepGuard {

    private static final String PREFS = "ptw_speech";
    private static final String KEY = "muted_media_for_listening";

    private final AudioManager am;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks matches the one that was posted.
     */
    private final Runnable release = this::releaseNow;
    private boolean held;

    SpeechBeepGuard(Context context) {
        final Context app = context.getApplicationContext();
        this.am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Starts muting. Never overrides a pre-existing user mute. */
    void hold() {
        // A new hold cancels any pending delayed release, so back-to-back sessions keep one
        // continuous mute.
        handler.removeCallbacks(release);
        if (held || am == null) return;
        try {
            // A stream that is already muted is left unrecorded and not held, so release never
            // unmutes it.
            if (am.isStreamMute(AudioManager.STREAM_MUSIC)) return;
            // commit is synchronous, so the flag is on disk before muting. A process death after
            // the mute still leaves the flag for restoreLeftover.
            prefs.edit().putBoolean(KEY, true).commit();
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            held = true;
        } catch (Throwable ignored) {
            // If muting threw, the flag is cleared again; held stays false.
            prefs.edit().putBoolean(KEY, false).apply();
        }
    }

    /** Restores after the given delay, e.g. once the stop chime would have completed. */
    void releaseLater(long delayMs) {
        handler.removeCallbacks(release);
        // Nothing is scheduled unless this instance holds the mute.
        if (held) handler.postDelayed(release, delayMs);
    }

    void releaseNow() {
        handler.removeCallbacks(release);
        // Idempotent: a second call, or a call after a skipped hold, does nothing.
        if (!held) return;
        held = false;
        unmute();
    }

    boolean held() {
        return held;
    }

    /** Undoes a mute left behind after process death. Must not run during an active session. */
    void restoreLeftover() {
        try {
            // This unmutes regardless of held. During a live session it would undo that session's
            // mute.
            if (prefs.getBoolean(KEY, false)) unmute();
        } catch (Throwable ignored) {}
    }

    private void unmute() {
        try {
            if (am != null) am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_UNMUTE, 0);
        } catch (Throwable ignored) {}
        try {
            prefs.edit().putBoolean(KEY, false).apply();
        } catch (Throwable ignored) {}
    }
}
