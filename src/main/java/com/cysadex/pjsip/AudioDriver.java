package com.cysadex.pjsip;

import android.content.Context;

/**
 * Holds the context the native audio driver works with.
 */
public class AudioDriver
{
  private static Context context;

  private AudioDriver()
  {
  }

  public static void setContext(Context context)
  {
    AudioDriver.context = context;
  }
}
