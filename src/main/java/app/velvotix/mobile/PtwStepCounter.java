package app.velvotix.mobile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Today's steps from the phone's own step-counter sensor. The sensor counts since boot, so the
 * first reading of a day (or the first after a reboot) sets a baseline in the preferences and
 * today's steps are the counter less that baseline.
 */
final class PtwStepCounter {
    private static final String PREFS = "ptw_step_counter";
    private static final String K_DAY = "day";
    private static final String K_BASE = "base";
    private static final String K_LAST = "last";
    private static final String K_TODAY = "today";

    private PtwStepCounter() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** ACTIVITY_RECOGNITION is a runtime permission from Android 10; below it the sensor is open. */
    static boolean permitted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasSensor(Context context) {
        SensorManager sm = context.getSystemService(SensorManager.class);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }

    /**
     * Waits up to {@code waitMs} for one counter reading and turns it into today's steps.
     *
     * @return today's steps, or -1 when no reading came (no permission, no sensor, timeout).
     */
    static long sampleBlocking(Context context, long waitMs) {
        if (!permitted(context)) return -1;
        SensorManager sm = context.getSystemService(SensorManager.class);
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sensor == null) return -1;
        CountDownLatch latch = new CountDownLatch(1);
        float[] reading = {-1f};
        SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (latch.getCount() == 0 || event.values == null || event.values.length == 0) return;
                reading[0] = event.values[0];
                latch.countDown();
            }

            @Override
            public void onAccuracyChanged(Sensor s, int accuracy) {}
        };
        // The readings arrive on a thread of their own, so the caller may block here.
        HandlerThread thread = new HandlerThread("ptw-steps");
        thread.start();
        try {
            if (!sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL,
                    new Handler(thread.getLooper()))) return -1;
            latch.await(waitMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            sm.unregisterListener(listener);
            thread.quitSafely();
        }
        if (reading[0] < 0) return -1;
        return record(context, (long) reading[0], System.currentTimeMillis());
    }

    /** Stores one counter reading; a new day or a counter below the last one starts a new baseline. */
    static synchronized long record(Context context, long counter, long now) {
        SharedPreferences p = prefs(context);
        String day = dayKey(now);
        long base;
        if (!day.equals(p.getString(K_DAY, ""))) {
            base = counter;
        } else if (counter < p.getLong(K_LAST, 0L)) {
            // The counter restarted from zero with a reboot: its steps add to today's so far.
            base = -p.getLong(K_TODAY, 0L);
        } else {
            base = p.getLong(K_BASE, counter);
        }
        long steps = Math.max(0L, counter - base);
        p.edit().putString(K_DAY, day).putLong(K_BASE, base).putLong(K_LAST, counter)
                .putLong(K_TODAY, steps).apply();
        return steps;
    }

    private static String dayKey(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
    }

    /** The last stored count for today; 0 when nothing was read today. */
    static long today(Context context) {
        SharedPreferences p = prefs(context);
        if (!dayKey(System.currentTimeMillis()).equals(p.getString(K_DAY, ""))) return 0L;
        return p.getLong(K_TODAY, 0L);
    }
}
