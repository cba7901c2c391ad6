/*
 * Fixes one action at construction and hands it to MaxMultiBroadcastReceiver, reusing its register
 * and unregister bookkeeping. Each getIntentFilter call builds a new filter for that action.
 */
package com.cysadex.common;

import android.content.IntentFilter;

/**
 * A receiver for one global broadcast action.
 */
public abstract class MaxBroadcastReceiver extends MaxMultiBroadcastReceiver
{
  private final String action;

  public MaxBroadcastReceiver(String action)
  {
    this.action = action;
  }

  public String getAction()
  {
    return action;
  }

  @Override
  protected IntentFilter getIntentFilter()
  {
    return new IntentFilter(action);
  }
}
