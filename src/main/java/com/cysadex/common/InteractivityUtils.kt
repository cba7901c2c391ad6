package com.cysadex.common

import android.content.Context
import android.os.PowerManager

/**
 * Whether the user can be interrupted with a screen of our own.
 */
class InteractivityUtils(private val context: Context) {

    /**
     * True while the screen is on, so an activity can be started in front of the user; otherwise
     * a heads-up notification is used.
     */
    fun okToDisplayFullScreenNotification(): Boolean {
        return context.getSystemService(PowerManager::class.java).isInteractive
    }
}
