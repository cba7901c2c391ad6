/*
 * Styles a bottom navigation bar from brand resources. Titles are always shown, and the
 * background, active, inactive and notification colours are read from colour resources. Every
 * constructor calls the same init after the superclass is built. When a brand boolean is set, a
 * layout listener repaints every item title in the inactive colour after each layout, so selected
 * items do not get a different text colour.
 */
package com.cysadex.main.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.cysadex.cp.Telkomsel_12501.R

/**
 * Setup the bottom navigation background and active item colours based on brand
 */
class BrandedBottomNavigation : AHBottomNavigation {
    private fun init() {
        setTitleState(TitleState.ALWAYS_SHOW)

        setNotificationBackgroundColor(ContextCompat.getColor(context, R.color.TAB_NOTIFY_COLOR))
        defaultBackgroundColor =
                ContextCompat.getColor(context, R.color.BRAND_TAB_BAR_BACKGROUND_COLOR)
        accentColor =
                ContextCompat.getColor(context, R.color.BRAND_TAB_BAR_ACTIVE_ITEM_COLOR)
        inactiveColor =
                ContextCompat.getColor(context, R.color.BRAND_TAB_BAR_INACTIVE_ITEM_COLOR)

        if(context.resources.getBoolean(R.bool.BRAND_LOCK_TAB_BAR_ITEM_TEXT_COLOR)) {
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                // Keep every item title in the inactive colour
                run {
                    // Positions are walked from 0 until getViewAtPosition returns null, so the
                    // loop covers however many items exist at that layout; with three items it
                    // recolours 0 to 2 and stops at 3.
                    var i = 0
                    var view = getViewAtPosition(i)
                    while (view != null) {
                        view.findViewById<TextView>(R.id.bottom_navigation_item_title)
                            .setTextColor(inactiveColor)
                        i++
                        view = getViewAtPosition(i)
                    }
                }
            }
        }

    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }
}
