package com.cysadex.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.global.App;

/**
 * A receiver for one in-app (local) broadcast action. A repeated register, or an unregister when
 * not registered, does nothing.
 */
public abstract class MaxLocalBroadcastReceiver extends BroadcastReceiver
{
  private final String action;
  private boolean registered;

  public MaxLocalBroadcastReceiver(String action)
  {
    this.action = action;
  }

  public String getAction()
  {
    return action;
  }

  public synchronized void register()
  {
    if (!registered)
    {
      LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(this, new IntentFilter(action));
      registered = true;
    }
  }

  public synchronized void unregister()
  {
    if (registered)
    {
      LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(this);
      registered = false;
    }
  }
}
