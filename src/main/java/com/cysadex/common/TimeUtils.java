package com.cysadex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;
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
   * Wakes the device to fire the operation delayMs from now, even in doze; exactly when the app
   * may set exact alarms.
   */
  public static void scheduleAlarm(AlarmManager alarmManager, PendingIntent operation, long delayMs)
  {
    long triggerAt = SystemClock.elapsedRealtime() + delayMs;
    if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms())
    {
      alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, operation);
    }
    else
    {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, operation);
    }
  }
}
