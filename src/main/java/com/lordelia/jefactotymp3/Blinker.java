package com.lordelia.jefactotymp3;

import android.os.Handler;

/**
 * Runs a tick every interval while running is set. The owner posts runnable to start it and
 * removes it from handler to stop it.
 */
final class Blinker {

    boolean running;
    final Handler handler = new Handler();
    final long interval = 500L;
    final Runnable runnable;

    Blinker(final Runnable tick) {
        this.runnable = new Runnable() {
            public void run() {
                tick.run();
                if (Blinker.this.running) {
                    Blinker.this.handler.postDelayed(this, Blinker.this.interval);
                }
            }
        };
    }
}
