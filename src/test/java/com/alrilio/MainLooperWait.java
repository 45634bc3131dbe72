/*
 * Test helper that drains Robolectric's paused main looper in a loop. Work posted from background
 * threads, such as AsyncTask results, runs between checks until the condition holds or the time
 * limit passes.
 */
package com.alrilio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Idles the main looper until a condition holds, for work that other threads hand to the main thread; bounded. */
public final class MainLooperWait {
    private MainLooperWait() {
    }

    /** Waits at most 10 s; fails with "timed out". */
    public static void await(BooleanSupplier done) {
        await("timed out", 10000, done);
    }

    /** Waits at most millis; fails with "timed out". */
    public static void await(long millis, BooleanSupplier done) {
        await("timed out", millis, done);
    }

    /** Idles the main looper, then checks done every few ms, idling again each time; fails with message after millis. */
    public static void await(String message, long millis, BooleanSupplier done) {
        // The deadline comes from nanoTime, which does not follow wall-clock changes; e.g. 10000
        // ms becomes 10,000,000,000 ns.
        long deadline = System.nanoTime() + millis * 1000000L;
        // The first idle runs already-queued callbacks before the first check, so a condition they
        // satisfy returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            // Fails only while done is still false after the deadline has passed.
            assertTrue(message, System.nanoTime() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the runner still sees that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted", e);
            }
            // Idles again after each sleep, because other threads may have posted new work in the
            // meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
