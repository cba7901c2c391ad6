package com.cysadex.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cysadex.log.Logger;

/**
 * Shows toasts from any thread; off the main thread they are posted to it.
 */
public class ToastDisplayer
{
  private static final Logger log = new Logger(ToastDisplayer.class);

  private final Context context;

  public ToastDisplayer(Context context)
  {
    this.context = context;
  }

  public void showToast(int resId, int duration)
  {
    showToast(context.getString(resId), duration);
  }

  /**
   * Shows the preamble and the text joined by a space, e.g. "Call failed: <reason>".
   */
  public void showToast(int preambleResId, int textResId, int duration)
  {
    showToast(context.getString(preambleResId) + " " + context.getString(textResId), duration);
  }

  public void showToast(String text, int duration)
  {
    log.i("Show toast: ", text);
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      Toast.makeText(context, text, duration).show();
    }
    else
    {
      new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
    }
  }
}
