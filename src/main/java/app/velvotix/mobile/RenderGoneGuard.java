package app.velvotix.mobile;

import java.util.ArrayDeque;

/**
 * Pure guard that decides whether a crashed/evicted main-WebView render process may be reloaded.
 *
 * Two failure shapes have to be survived:
 *
 *   - a single death, which is recovered from by reloading the page; and
 *   - a TIGHT LOOP, where the WebView dies again immediately after every reload, which must STOP
 *     being retried — it would otherwise freeze the app in a perpetual reload/crash cycle.
 *
 * This class tracks recent gone-events in a sliding window and refuses to authorise another reload once
 * {@code max} have been seen inside {@code windowMs}.
 */
final class RenderGoneGuard {

    /** Max reloads allowed inside the window before giving up on auto-recovery. */
    static final int MAX_IN_WINDOW = 3;
    /** Rolling window for the loop check, in milliseconds (60 s). */
    static final long WINDOW_MS = 60_000L;

    private final int max;
    private final long windowMs;
    /** Timestamps (ms) of the most recent allowed events still inside the window, oldest first. */
    private final ArrayDeque<Long> recent = new ArrayDeque<>();

    RenderGoneGuard(int max, long windowMs) {
        this.max = max;
        this.windowMs = windowMs;
    }

    /** Production defaults: at most {@link #MAX_IN_WINDOW} reloads per {@link #WINDOW_MS}. */
    RenderGoneGuard() {
        this(MAX_IN_WINDOW, WINDOW_MS);
    }

    /**
     * Report whether a gone-event at {@code now} may trigger a reload.
     * Returns {@code true} (and records the event) while fewer than {@code max} events fall inside the
     * trailing window ending at {@code now}; returns {@code false} once the cap is reached. A refused
     * event is not recorded.
     */
    synchronized boolean allowReload(long now) {
        // Drop events that have aged out of the trailing window.
        while (!recent.isEmpty() && now - recent.peekFirst() >= windowMs) {
            // An event exactly windowMs old counts as expired because the test is >=. With the
            // defaults, events at 0 ms and 60 000 ms never share a window.
            recent.pollFirst();
        }
        // With the defaults, reloads at 0 s, 10 s and 20 s are allowed and one at 30 s is refused.
        // A reload at 60 s is allowed again because the 0 s entry drops out.
        if (recent.size() >= max) {
            return false;
        }
        // Only allowed events are stored, so refusals in a crash loop never extend the block.
        // Reloads resume once the earlier allowed events age out.
        recent.addLast(now);
        return true;
    }

    /** Number of events currently counted in the window. */
    synchronized int recentCount() {
        return recent.size();
    }

    /** Clear the history. */
    synchronized void reset() {
        recent.clear();
    }
}
