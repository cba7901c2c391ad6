package com.cysadex.log;

import android.content.Intent;
import android.util.Log;

/**
 * Logs under the simple name of the owning class. Each call joins String.valueOf of its parts, so
 * log.i("Registered ", state) gives "Registered ACTIVE". Every line goes through MemoryLogger.
 */
public class Logger
{
  private final String tag;

  public Logger(Class<?> owner)
  {
    tag = owner.getSimpleName();
  }

  public void v(Object... parts)
  {
    log(Log.VERBOSE, join(parts));
  }

  public void d(Object... parts)
  {
    log(Log.DEBUG, join(parts));
  }

  public void i(Object... parts)
  {
    log(Log.INFO, join(parts));
  }

  public void w(Object... parts)
  {
    log(Log.WARN, join(parts));
  }

  public void e(Object... parts)
  {
    log(Log.ERROR, join(parts));
  }

  /**
   * Something the user did, such as a click, marked so it stands out in the log.
   */
  public void user(Object... parts)
  {
    log(Log.INFO, "USER: " + join(parts));
  }

  /**
   * Logs the message with the throwable's stack trace at error level.
   */
  public void exception(String message, Throwable throwable)
  {
    log(Log.ERROR, message + "\n" + Log.getStackTraceString(throwable));
  }

  /**
   * Logs a user click when the intent came from one of our notifications (boolean extra
   * "from notification").
   */
  public void logUserClickedNotification(Intent intent)
  {
    if (intent != null && intent.getBooleanExtra("from notification", false))
    {
      user("Clicked notification for ", intent.getAction());
    }
  }

  private void log(int level, String message)
  {
    MemoryLogger.getInstance().log(level, tag, message);
  }

  private static String join(Object[] parts)
  {
    StringBuilder sb = new StringBuilder();
    for (Object part : parts)
    {
      sb.append(String.valueOf(part));
    }
    return sb.toString();
  }
}
