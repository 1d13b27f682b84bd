package com.JalreTec.mohadaratislamia2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, from start() until stop(). The screens use it to
 * blink the current-time label while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes 500 ms from now. Starting again restarts the count, so there is never
     * more than one tick pending.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
