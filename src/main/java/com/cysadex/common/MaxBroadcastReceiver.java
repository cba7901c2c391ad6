package com.cysadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.cysadex.engine.EngineContextInterface;

/**
 * A receiver for one global broadcast action. It remembers the Context it registered with, so a
 * repeated register, or an unregister when not registered, does nothing.
 */
public abstract class MaxBroadcastReceiver extends BroadcastReceiver
{
  private final String action;
  private Context registeredContext;

  public MaxBroadcastReceiver(String action)
  {
    this.action = action;
  }

  public String getAction()
  {
    return action;
  }

  public synchronized void register(Context context)
  {
    if (registeredContext != null)
    {
      return;
    }
    IntentFilter filter = new IntentFilter(action);
    // Our own actions are taken only from this app; system and other actions from anyone.
    if (Build.VERSION.SDK_INT >= 33)
    {
      int flags = action.startsWith(Constants.AUTHORITY) ? Context.RECEIVER_NOT_EXPORTED
                                                         : Context.RECEIVER_EXPORTED;
      context.registerReceiver(this, filter, flags);
    }
    else
    {
      context.registerReceiver(this, filter);
    }
    registeredContext = context;
  }

  /**
   * The engine context passed in is the EngineContext, which is a Context.
   */
  public void register(EngineContextInterface context)
  {
    register((Context) context);
  }

  /**
   * Unregisters from the Context this receiver registered with.
   */
  public void unregister(Context context)
  {
    unregister();
  }

  /**
   * Unregisters from the Context this receiver registered with.
   */
  public synchronized void unregister()
  {
    if (registeredContext != null)
    {
      registeredContext.unregisterReceiver(this);
      registeredContext = null;
    }
  }
}
