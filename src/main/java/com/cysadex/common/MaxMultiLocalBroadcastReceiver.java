package com.cysadex.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.global.App;

/**
 * A receiver for the in-app (local) broadcasts its subclass's filter names. A repeated register,
 * or an unregister when not registered, does nothing.
 */
public abstract class MaxMultiLocalBroadcastReceiver extends BroadcastReceiver
{
  private boolean registered;

  protected abstract IntentFilter getIntentFilter();

  public synchronized void register()
  {
    if (!registered)
    {
      LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(this, getIntentFilter());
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
