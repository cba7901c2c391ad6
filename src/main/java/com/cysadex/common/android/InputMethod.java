/*
 * Static helpers that show and hide the soft keyboard for an activity through its
 * InputMethodManager.
 */
package com.cysadex.common.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class InputMethod
{
  public static void showSoftInput(Activity activity, View view)
  {
    // The view must hold focus before the keyboard is asked for, since the request targets that
    // view.
    view.requestFocus();
    getInputMethodManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  public static void hideSoftInput(Activity activity)
  {
    View view = activity.getCurrentFocus();
    if (view == null)
    {
      // With nothing focused, the decor view still supplies the window token needed to hide the
      // keyboard.
      view = activity.getWindow().getDecorView();
    }
    getInputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  private static InputMethodManager getInputMethodManager(Activity activity)
  {
    return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
  }
}
