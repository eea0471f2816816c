/*
 * Times SessionWake.await on the real clock: a signal given earlier ends one await at once, the
 * next one with nothing pending runs to its timeout, and a signal from another thread wakes a
 * waiter.
 */
package com.elvifen.schoolwar.ep7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10. */
public class SessionWakeTest {
    private static long millisOf(SessionWake wake, long timeout) throws InterruptedException {
        long start = System.nanoTime();
        wake.await(timeout);
        return (System.nanoTime() - start) / 1_000_000L;
    }

    @Test
    public void aSignalEndsOneAwaitAtOnceAndOtherwiseTheTimeoutDoes() throws InterruptedException {
        SessionWake wake = new SessionWake();
        wake.signal();
        assertTrue(millisOf(wake, 10_000) < 5_000);
        // The earlier signal was used up by the first await, so this one waits out its 300 ms,
        // allowing 50 ms of timer slack.
        assertTrue(millisOf(wake, 300) >= 250);

        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            wake.signal();
        }).start();
        assertTrue(millisOf(wake, 10_000) < 5_000);
    }
}
