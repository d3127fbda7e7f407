package net.zalvovan.crash.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Posts a tick to the main thread and waits; a tick not run within TIMEOUT_MS is an ANR. The
 * listener hears once per blocked stretch; a tick that runs ends the stretch.
 */
class AnrWatchdog extends Thread {

    /** Android's own ANR limit for input. */
    static final long TIMEOUT_MS = 5000;
    /** Pause between answered ticks. */
    private static final long INTERVAL_MS = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile AnrListener listener;
    private boolean answered;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            synchronized (AnrWatchdog.this) {
                answered = true;
                AnrWatchdog.this.notifyAll();
            }
        }
    };

    AnrWatchdog() {
        super("AnrWatchdog");
        setDaemon(true);
    }

    void setListener(AnrListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean reported = false;
        try {
            while (!isInterrupted()) {
                boolean ok;
                synchronized (this) {
                    answered = false;
                    mainHandler.post(tick);
                    long end = System.currentTimeMillis() + TIMEOUT_MS;
                    for (long left = TIMEOUT_MS; !answered && left > 0; left = end - System.currentTimeMillis()) {
                        wait(left);
                    }
                    ok = answered;
                }
                if (ok) {
                    reported = false;
                    sleep(INTERVAL_MS);
                } else if (!reported) {
                    reported = true;
                    AnrListener current = listener;
                    if (current != null) {
                        current.onAnr(new AnrSnapshot(new HashMap(getAllStackTraces())));
                    }
                }
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
