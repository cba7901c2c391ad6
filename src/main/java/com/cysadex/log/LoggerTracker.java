package com.cysadex.log;

import com.cysadex.common.Constants;
import com.cysadex.common.TimeUtils;

/**
 * Remembers, in the preferences, when the last critical error (a native crash) happened, so the
 * next screen can offer to report it.
 */
public class LoggerTracker
{
  private static final Logger log = new Logger(LoggerTracker.class);
  private static final String PREF_LAST_CRITICAL_ERROR_TIME = "com.cysadex.cp.Telkomsel_12501.LastCriticalErrorTime";
  private static final LoggerTracker instance = new LoggerTracker();

  public static LoggerTracker getInstance()
  {
    return instance;
  }

  /**
   * @return the time in ms of the last critical error, or 0 if there has been none since the last
   * reset
   */
  public long getLastCriticalErrorTime()
  {
    return Constants.getLong(PREF_LAST_CRITICAL_ERROR_TIME, 0L);
  }

  public void resetLastCriticalErrorTime()
  {
    Constants.remove(PREF_LAST_CRITICAL_ERROR_TIME);
  }

  public void logNativeException(Throwable throwable)
  {
    log.exception("Native exception", throwable);
    Constants.putLong(PREF_LAST_CRITICAL_ERROR_TIME, TimeUtils.currentTimeMillis());
  }
}
