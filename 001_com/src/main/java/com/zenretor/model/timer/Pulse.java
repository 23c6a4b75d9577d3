package com.zenretor.model.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A TimerTask that fires immediately and then at a fixed period until stopPulsing.
 */
public abstract class Pulse extends TimerTask {

  Timer timer;

  /** Starts sending pulse INSTANTLY and then periodically until @see {@link #stopPulsing}. The pulse interval has to be > 0 */
  public void startPulsing(long pulseIntervalMillis) {
    // Non-positive intervals are ignored silently and the pulse never starts.
    if (pulseIntervalMillis > 0) {
        timer = new Timer();
        timer.schedule(this, 0, pulseIntervalMillis);
    }
  }

  /**
   * Throws if called when not pulsing, since timer is then null.
   */
  public void stopPulsing() {
    timer.cancel();
    timer = null;
  }

  /**
   * checks if pulse is running
   *
   * @return true if timer exists
   */
  public boolean isPulsing() {
    return timer != null;
  }

}
