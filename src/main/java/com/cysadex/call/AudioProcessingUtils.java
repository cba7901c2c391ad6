package com.cysadex.call;

import android.content.Context;
import android.media.AudioManager;

import com.cysadex.log.Logger;

/**
 * Audio parameters handed to the native stack when PJSUA is initialised.
 */
public class AudioProcessingUtils
{
  private static final Logger log = new Logger(AudioProcessingUtils.class);

  /**
   * Used when the platform does not report the output buffer size.
   */
  private static final int DEFAULT_FRAMES_PER_BUFFER = 256;

  /**
   * Used when the platform does not report the output sample rate.
   */
  private static final int DEFAULT_SAMPLE_RATE = 44100;

  private AudioProcessingUtils()
  {
  }

  /**
   * OpenSL ES is present on every API level this app supports (minSdk 23), so it is always used.
   */
  public static boolean useSLESAudio()
  {
    return true;
  }

  public static int getDesiredOutputFramesPerBuffer(Context context)
  {
    return getIntProperty(context, AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, DEFAULT_FRAMES_PER_BUFFER);
  }

  public static int getDesiredSampleRate(Context context)
  {
    return getIntProperty(context, AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, DEFAULT_SAMPLE_RATE);
  }

  private static int getIntProperty(Context context, String property, int defaultValue)
  {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    String value = audioManager.getProperty(property);
    int result = defaultValue;
    if (value != null)
    {
      try
      {
        result = Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        log.w("Unreadable audio property ", property, ": ", value);
      }
    }
    log.i("Audio property ", property, " = ", result);
    return result;
  }
}
