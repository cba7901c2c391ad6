/*
 * Does the same as the global single-action receiver, but over LocalBroadcastManager. The action
 * is fixed at construction, and each filter request builds a new IntentFilter for it.
 */
package com.cysadex.common;

import android.content.IntentFilter;

/**
 * A receiver for one in-app (local) broadcast action.
 */
public abstract class MaxLocalBroadcastReceiver extends MaxMultiLocalBroadcastReceiver
{
  private final String action;

  public MaxLocalBroadcastReceiver(String action)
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
