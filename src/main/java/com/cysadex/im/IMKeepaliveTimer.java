/*
 * Keeps the IM connection alive with an exact wake-up alarm that starts AppService with the WAKE
 * action, which the IM intent handler answers with sendPing. onConnected arms the alarm when the
 * connection comes up and cancels it when it drops. onDestroy also cancels it. The delay comes
 * from the SIP registration timeout held in the SipStore looked up through Koin.
 */
package com.cysadex.im;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;

import java.util.Formatter;

import org.koin.java.KoinJavaComponent;

public class IMKeepaliveTimer {
  private static final Logger log = new Logger(IMKeepaliveTimer.class);

  private final AlarmManager alarmManager;
  private final PendingIntent operation;
  /**
   * Starts false, so a first onConnected(false) changes nothing and cancels nothing.
   */
  private boolean connected;

  public IMKeepaliveTimer(Context context) {
    alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // Built once with request code 0, so every schedule and cancel uses this same PendingIntent.
    // Setting it again replaces the pending alarm rather than adding a second one.
    operation = PendingIntent.getService(context,
                                         0,
                                         new Intent(context, AppService.class)
                                           .setAction("com.cysadex.cp.Telkomsel_12501.im.action.WAKE"),
                                         0);
  }

  public void onDestroy() {
    clearTimer();
  }

  /**
   * Acts only when the state changes, so repeated reports of the same state don't reschedule.
   */
  public void onConnected(boolean connected) {
    if (connected != this.connected) {
      this.connected = connected;
      if (connected) {
        scheduleTimer();
      } else {
        clearTimer();
      }
    }
  }

  public void scheduleTimer() {
    // Trigger the keep alive timer 60 seconds before the registration timer.
    long timeoutSecs = 0;
    // For example, a registerTimeout of 3600 gives 3540 s and 45 stays 45, because only values
    // over 60 are reduced. Missing PPS data or a zero timeout falls back to 600 s.
    PPSData ppsData = KoinJavaComponent.get(SipStore.class).getPPSData();
    if (ppsData != null) {
      timeoutSecs = ppsData.registerTimeout;
      if (timeoutSecs > 60) {
        timeoutSecs -= 60;
      }
    }

    if (timeoutSecs == 0) {
      timeoutSecs = 10 * 60;
    }

    long delay = timeoutSecs * 1000;
    // The alarm uses elapsed realtime, which wall-clock changes don't affect. The wall-clock time
    // below is only for the log line.
    long elapsedTriggerTime = SystemClock.elapsedRealtime() + delay;
    long logicalTime = System.currentTimeMillis() + delay;

    // Convert logical time into a slightly more friendly string to print
    // into the log.
    Formatter formatter = new Formatter();
    // Prints the date, time and milliseconds of the wall-clock moment the alarm should fire.
    String calendarTime = formatter.format(
      "%tF %tT.%tL", logicalTime, logicalTime, logicalTime).toString();
    formatter.close();

    log.i("Scheduling IM Keep Alive in: ", delay, " at: ", calendarTime);
    // Wake alarm, measured against the elapsed real time clock, so the keep alive
    // runs even if the device is asleep
    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTriggerTime, operation);
  }

  private void clearTimer() {
    log.i("Cancel keep alive timer");
    // Cancels through the same PendingIntent that scheduleTimer set, which removes any pending
    // keep-alive.
    alarmManager.cancel(operation);
  }
}
