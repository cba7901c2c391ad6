package com.cysadex.call;

import android.content.Context;
import android.media.AudioManager;

import com.cysadex.log.Logger;

/**
 * Routes call audio (Bluetooth headset, else the earpiece) for the length of a call.
 */
public class AudioRouteManager
{
  private static final Logger log = new Logger(AudioRouteManager.class);

  public enum AudioRoute
  {
    BLUETOOTH
  }

  private static AudioRouteManager sInstance;

  private final AudioManager audioManager;
  private boolean inAudioContext;

  private AudioRouteManager(Context context)
  {
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  public static synchronized AudioRouteManager getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new AudioRouteManager(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * Puts the audio system into call mode and routes to Bluetooth, or to the earpiece when no
   * headset can take the call audio.
   */
  public void beginAudioContext(AudioRoute route)
  {
    log.i("beginAudioContext ", route);
    inAudioContext = true;
    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setSpeakerphoneOn(false);
    if (audioManager.isBluetoothScoAvailableOffCall())
    {
      audioManager.startBluetoothSco();
      audioManager.setBluetoothScoOn(true);
    }
  }

  public void endAudioContext()
  {
    log.i("endAudioContext, was in call audio ", inAudioContext);
    if (!inAudioContext)
    {
      return;
    }
    inAudioContext = false;
    if (audioManager.isBluetoothScoOn())
    {
      audioManager.setBluetoothScoOn(false);
      audioManager.stopBluetoothSco();
    }
    audioManager.setMode(AudioManager.MODE_NORMAL);
  }

  public void onDestroy()
  {
    log.i("onDestroy");
    endAudioContext();
    synchronized (AudioRouteManager.class)
    {
      if (sInstance == this)
      {
        sInstance = null;
      }
    }
  }
}
