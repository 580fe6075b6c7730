/*
 * loop runs the tick and then reposts itself on a main-looper handler. start first removes any
 * pending loop, so repeated calls never run two loops, and the first tick comes one period later.
 */
package com.mivorio.dev452380.app468571;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second from start() until stop(). */
public class TitleBlinker {
    private static final long PERIOD_MILLISECS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLISECS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MILLISECS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
