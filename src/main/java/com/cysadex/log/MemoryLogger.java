package com.cysadex.log;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * Writes each line to the Android log and keeps the most recent lines in memory.
 */
public class MemoryLogger
{
  private static final int MAX_LINES = 500;
  private static final MemoryLogger instance = new MemoryLogger();

  private final ArrayDeque<String> lines = new ArrayDeque<>();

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
    synchronized (lines)
    {
      if (lines.size() == MAX_LINES)
      {
        lines.removeFirst();
      }
      lines.addLast(tag + ": " + msg);
    }
  }
}
