package com.cysadex.log;

import android.util.Log;

/**
 * Writes each line to the Android log.
 */
public class MemoryLogger
{
  private static final MemoryLogger instance = new MemoryLogger();

  public static MemoryLogger getInstance()
  {
    return instance;
  }

  /**
   * @param level an android.util.Log priority such as Log.INFO
   */
  public void log(int level, String tag, String msg)
  {
    Log.println(level, tag, msg);
  }
}
