package app.velvotix.mobile;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Periodic background job, scheduled through WorkManager every 30 minutes. It takes a short step-counter
 * sample when the permission and sensor are available, then re-renders all home-screen widgets.
 *
 * Never throws — every phase is guarded; always returns {@code Result.success()}.
 */
public class PtwWidgetWorker extends Worker {

    /**
     * Unique work name. KEEP in ensureScheduled matches on this string, so renaming it would queue
     * a second periodic job beside any job already queued under the old name.
     */
    static final String NAME = "ptw_widgets_refresh";

    public PtwWidgetWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Enqueue the unique periodic job (KEEP retains an already scheduled one). */
    static void ensureScheduled(Context ctx) {
        try {
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(PtwWidgetWorker.class, 30, TimeUnit.MINUTES).build();
            WorkManager.getInstance(ctx.getApplicationContext())
                .enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Throwable ignored) {
            // Scheduling is best-effort.
        }
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();

        // 1) Take a brief blocking step sample on the worker thread. Skipped when the pedometer
        // permission or sensor is absent.
        try {
            if (PtwStepCounter.permitted(ctx) && PtwStepCounter.hasSensor(ctx)) {
                // This blocks for a 3000 ms sample. That is acceptable because doWork runs on a
                // WorkManager background thread, not the main thread.
                PtwStepCounter.sampleBlocking(ctx, 3000L);
            }
        } catch (Throwable ignored) {
            // A failed sample is ignored.
        }

        // 2) Re-render all widgets.
        try {
            WidgetStore.refreshAll(ctx);
        } catch (Throwable ignored) {}

        // Reporting success even after a failed phase avoids WorkManager's retry backoff; the next
        // attempt is simply the next period.
        return Result.success();
    }
}
