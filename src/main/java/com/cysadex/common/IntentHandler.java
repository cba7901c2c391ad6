package com.cysadex.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Handles the intents queued to it one at a time on its looper's thread.
 */
public abstract class IntentHandler extends Handler
{
  public IntentHandler(Looper looper)
  {
    super(looper);
  }

  /**
   * Runs on the looper's thread.
   */
  protected abstract void onHandleIntent(Intent intent, int startId);

  /**
   * Posts the intent to the looper; it is handled after any intents queued before it.
   */
  public void queueIntent(Intent intent, int startId)
  {
    post(() -> onHandleIntent(intent, startId));
  }
}
