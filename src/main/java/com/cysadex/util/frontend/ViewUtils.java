/*
 * Converts dp to pixels with the display density: 10 dp at 1.5 gives 15.
 */
package com.cysadex.util.frontend;

import android.content.Context;

/**
 * View measurement helpers.
 */
public class ViewUtils
{
  public static int dpToPx(Context context, int dp)
  {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }
}
