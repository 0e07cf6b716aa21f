package com.callebex.sdk.ble;

import android.util.Log;

import com.callebex.sdk.core.tool.OtaLogger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class used to register and unregister timeout
 */

abstract class SdkBleTimer {
  /**
   * Values are milliseconds, passed as the Timer.schedule delay.
   */
  protected static final int TIMEOUT_OPERATION_SHORT = 6000;
  protected static final int TIMEOUT_OPERATION_COMPLETED = 6000;
  protected static final int TIMEOUT_OPERATION_LONG = 12000;
  protected static final int TIMEOUT_VEHICLE_DATA = 6000;

  private String tag = "SdkBleTimer";
  /**
   * Holds at most one Timer per id; access goes through methods synchronized on this instance.
   */
  private HashMap<Integer, Timer> timerList = new HashMap<>();

  public SdkBleTimer(String tag) {
    this.tag = tag;
  }

  /**
   * Register and unregister timeout
   * Start the timer by setting the identifier associated
   *
   * @param id The identifier associated to the timer
   */
  protected synchronized void startTimer(final int id, int timeOut) {
    // A duplicate start is ignored and the existing deadline is kept, not restarted.
    if (timerList.containsKey(id)) {
      OtaLogger.log(Log.WARN, tag, "Timer already started with this ID");
      return;
    }
    OtaLogger.log(Log.VERBOSE, tag, "Start timer with ID#" + id);
    // Each start creates a new java.util.Timer with its own background thread, ended once it fires.
    final Timer timer = new Timer();
    timerList.put(id, timer);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // Only this timer's own entry is removed, under the lock; a timer stopped meanwhile reports
        // nothing, and one started again with this id stays registered.
        synchronized (SdkBleTimer.this) {
          if (timerList.get(id) != timer) {
            return;
          }
          timerList.remove(id);
        }
        timer.cancel();
        OtaLogger.log(Log.WARN, tag, "Timeout reached for ID#" + id);
        onTimeOutReached(id);
      }
    }, timeOut);
  }

  /**
   * Register and unregister timeout
   * Stop the timer by setting the identifier associated
   *
   * @param id The identifier associated to the timer
   */
  protected synchronized void stopTimer(int id) {
    // Stopping an unknown or already-fired id only logs.
    if (!timerList.containsKey(id)) {
      OtaLogger.log(Log.WARN, tag, "Cannot stop timer because ID#" + id + " has not been registered");
      return;
    }
    if (null != timerList.get(id)) {
      OtaLogger.log(Log.VERBOSE, tag, "Stop timer with ID#" + id);
      timerList.get(id).cancel();
      timerList.remove(id);
    } else {
      OtaLogger.log(Log.WARN, tag, "Cannot stop timer because ID#" + id + " is null");
    }
  }

  /**
   * Stop all registered timer
   */
  protected synchronized void stopAllTimers() {
    OtaLogger.log(Log.VERBOSE, tag, "Stop all timers");
    for (Timer timer : timerList.values()) {
      if (null != timer) {
        timer.cancel();
      }
    }
    // Cleared after cancelling so that every id can be started again.
    timerList.clear();
  }

  public abstract void onTimeOutReached(int id);
}
