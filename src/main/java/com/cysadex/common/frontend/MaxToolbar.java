package com.cysadex.common.frontend;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * The app's toolbar, used in layouts as the support action bar.
 */
public class MaxToolbar extends Toolbar
{
    public MaxToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
