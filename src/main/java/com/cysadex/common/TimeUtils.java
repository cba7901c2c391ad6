package com.cysadex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * Wall-clock time and alarms.
 */
public class TimeUtils
{
  public static long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * Wakes the device to fire the operation delayMs from now, even in doze.
   */
  public static void scheduleAlarm(AlarmManager alarmManager, PendingIntent operation, long delayMs)
  {
    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                           SystemClock.elapsedRealtime() + delayMs, operation);
  }
}
