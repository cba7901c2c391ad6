package com.cysadex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.cysadex.engine.EngineContextInterface;

/**
 * A receiver for the global broadcasts its subclass's filter names, including other apps' and
 * ordered ones. It remembers the Context it registered with, so a repeated register, or an
 * unregister when not registered, does nothing.
 */
public abstract class MaxMultiBroadcastReceiver extends BroadcastReceiver
{
  private Context registeredContext;

  protected abstract IntentFilter getIntentFilter();

  public synchronized void register(Context context)
  {
    if (registeredContext == null)
    {
      context.registerReceiver(this, getIntentFilter());
      registeredContext = context;
    }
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
