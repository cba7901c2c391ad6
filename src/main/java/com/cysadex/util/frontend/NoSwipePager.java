/*
 * Lets code switch off user swiping on a ViewPager by refusing touch events while the flag is off,
 * while page changes made in code still go through.
 */
package com.cysadex.util.frontend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off; setCurrentItem still works.
 */
public class NoSwipePager extends ViewPager
{
  private boolean pagingEnabled = true;

  public NoSwipePager(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public void setPagingEnabled(boolean enabled)
  {
    pagingEnabled = enabled;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Short-circuits before super, so the pager neither scrolls nor consumes the touch.
    return pagingEnabled && super.onTouchEvent(event);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // Never intercepting leaves touches to the page's child views.
    return pagingEnabled && super.onInterceptTouchEvent(event);
  }
}
