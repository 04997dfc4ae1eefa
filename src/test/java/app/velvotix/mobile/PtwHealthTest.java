/*
 * Tests the phone step counter's daily baseline, the widget worker that samples steps, and the
 * PtwHealth plugin when Health Connect is absent. A shadow step-counter sensor stands in for the
 * hardware, and activity recognition is granted before each test. A sample blocks until one
 * reading arrives, so the helpers run the sampler on one thread and push the reading from another
 * once a listener has registered.
 */
package app.velvotix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.getcapacitor.JSObject;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class PtwHealthTest {
    private Application app;
    private Sensor sensor;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this permission sampleBlocking returns -1, as the end of the baseline test
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(sensor);
    }

    /** Sends one counter reading once a listener is registered (from a thread of its own). */
    private void feed(float counter) {
        // The reading is held back until a listener is registered, because an event sent with no
        // listeners would be lost and the sampler would wait in vain.
        new Thread(() -> {
            while (sensors.getListeners().isEmpty()) Thread.yield();
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, new float[]{counter}).build());
        }).start();
    }

    /**
     * The work runs on its own thread so the sampler can wait for the event while feed delivers
     * it. The 10-second limit fails the test instead of hanging it if no reading is ever taken.
     */
    private <T> T blocking(Callable<T> work, float counter) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        feed(counter);
        return task.get(10, TimeUnit.SECONDS);
    }

    private long sample(float counter) throws Exception {
        return blocking(() -> PtwStepCounter.sampleBlocking(app, 5000), counter);
    }

    @Test
    public void baselineAcrossSamplesNewDayAndReset() throws Exception {
        // The trace runs as follows. 10,000 sets the baseline (0), and 10,250 gives 250. 40 is
        // below the last reading, so it counts as a reboot and adds on: 250 + 40 = 290, then 300
        // at 50. After the stored day is moved back, 80 becomes the new baseline (0) and 100 gives
        // 20.
        assertEquals(0, sample(10_000));         // first reading of the day: the baseline
        assertEquals(250, sample(10_250));
        assertEquals(250, PtwStepCounter.today(app));
        assertEquals(290, sample(40));           // counter reset by a reboot: the day carries on
        assertEquals(300, sample(50));
        // Rewriting the stored "day" key to a past date makes the next sample behave as on a new
        // day.
        PtwStepCounter.prefs(app).edit().putString("day", "2000-01-01").commit();
        assertEquals(0, sample(80));             // a new day: a new baseline
        assertEquals(20, sample(100));
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        // With the permission denied the call returns -1 directly, and no reading is fed.
        assertEquals(-1, PtwStepCounter.sampleBlocking(app, 5000));
    }

    @Test
    public void workerSamplesStepsAndRefreshesWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(DailyOverviewWidgetProvider.class, R.layout.widget_daily_overview_small);
        TextView count = widgets.getViewFor(id).findViewById(R.id.do_count);
        assertEquals("", count.getText().toString());
        // The stored day record has total 3 and done 1, which the refreshed widget must show as
        // "1/3".
        WidgetStore.prefs(app).edit().putString(WidgetStore.KEY_DAY,
                "{\"dayKey\":\"" + WidgetStore.todayKey() + "\",\"total\":3,\"done\":1}").commit();
        // 1000 is recorded as today's baseline, so the worker's reading of 1600 gives 600 steps.
        PtwStepCounter.record(app, 1000, System.currentTimeMillis());
        // Runnable::run as the executor runs worker tasks on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, 0, Runnable::run,
                EmptyCoroutineContext.INSTANCE, null, null, null, null);
        PtwWidgetWorker worker = new PtwWidgetWorker(app, params);
        // doWork samples the sensor, so it goes through blocking with a reading of 1600.
        assertEquals(ListenableWorker.Result.success(), blocking(worker::doWork, 1600));
        assertEquals(600, PtwStepCounter.today(app));
        count = widgets.getViewFor(id).findViewById(R.id.do_count);
        assertEquals("1/3", count.getText().toString());
    }

    @Test
    public void pluginWithoutHealthConnectCountsPhoneSteps() throws Exception {
        try (ActivityController<MainActivity> c = AppHost.start(null)) {
            JSObject status = AppHost.call(c.get().getBridge(), "PtwHealth", "status", null);
            assertFalse(status.getBoolean("available"));
            PtwStepCounter.record(app, 5000, System.currentTimeMillis());
            feed(5042);
            JSObject steps = AppHost.call(c.get().getBridge(), "PtwHealth", "stepsToday", null);
            assertEquals(42, steps.getInt("total"));
            assertEquals("phone_sensor", steps.getString("totalSource"));
            assertFalse(steps.getBoolean("healthConnect"));
        }
    }
}
