/*
 * Repeating timer on the main looper: the loop runs the tick and posts itself again half a second
 * later, until stop removes it.
 */
package com.renteNix;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkTimer {
  private static final long PERIOD_MS = 500;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick;
  private final Runnable loop = new Runnable() {
    @Override
    public void run() {
      tick.run();
      handler.postDelayed(this, PERIOD_MS);
    }
  };

  public BlinkTimer(Runnable tick) {
    this.tick = tick;
  }

  /** Starts ticking, or starts over when already ticking. */
  public void start() {
    handler.removeCallbacks(loop);
    // The first tick comes after one period, not at once; removing the loop first keeps a single
    // one pending.
    handler.postDelayed(loop, PERIOD_MS);
  }

  public void stop() {
    handler.removeCallbacks(loop);
  }
}
