package com.cysadex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.cysadex.common.Constants;
import com.cysadex.common.TimeUtils;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

/**
 * Warns the user when the system keeps killing the app in the background, which makes it miss
 * calls.
 */
public class StartupTracker
{
  private static final Logger log = new Logger(StartupTracker.class);

  private static final long DAY_MS = 24 * 60 * 60 * 1000L;
  private static final long PAUSE_MS = 7 * DAY_MS;
  private static final int MAX_KILLS_PER_DAY = 3;

  /**
   * Shows the warning if the system killed the app MAX_KILLS_PER_DAY times or more in the last
   * day (Android 11 and later keep that history); afterwards the warning rests for a week.
   */
  public static void checkBackgroundStability(Activity activity)
  {
    long now = TimeUtils.currentTimeMillis();
    if (Build.VERSION.SDK_INT < 30 ||
        now < Constants.getLong(Constants.PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL, 0L))
    {
      return;
    }

    ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    int kills = 0;
    for (ApplicationExitInfo exit : activityManager.getHistoricalProcessExitReasons(null, 0, 0))
    {
      int reason = exit.getReason();
      if (exit.getTimestamp() > now - DAY_MS &&
          (reason == ApplicationExitInfo.REASON_LOW_MEMORY ||
           reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ||
           reason == ApplicationExitInfo.REASON_OTHER))
      {
        kills++;
      }
    }
    log.i("Killed in the background ", kills, " times in the last day");

    if (kills >= MAX_KILLS_PER_DAY)
    {
      Constants.putLong(Constants.PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL, now + PAUSE_MS);
      new AlertDialog.Builder(activity)
          .setTitle(R.string.repeated_kills_title)
          .setMessage(activity.getString(R.string.repeated_kills_message, activity.getString(R.string.BRAND_NAME)))
          .setPositiveButton(R.string.global_OK, (dialog, which) -> dialog.dismiss())
          .setNegativeButton(R.string.goto_settings, (dialog, which) -> {
            log.user("Go to battery settings from repeated kills popup");
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
          })
          .show();
    }
  }
}
