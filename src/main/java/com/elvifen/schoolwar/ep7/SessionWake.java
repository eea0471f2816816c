package com.elvifen.schoolwar.ep7;

/**
 * One-shot wake signal: await returns when signalled or after the timeout,
 * and consumes any pending signal.
 */
final class SessionWake {
    private boolean pending;

    synchronized void signal() {
        pending = true;
        notifyAll();
    }

    synchronized void await(long timeoutMillis) throws InterruptedException {
        // A signal given before await is not lost: await returns at once and clears it.
        if (!pending) {
            wait(timeoutMillis);
        }
        pending = false;
    }
}
