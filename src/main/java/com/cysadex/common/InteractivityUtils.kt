package com.cysadex.common

import android.content.Context
import android.os.PowerManager

import androidx.core.content.ContextCompat

/**
 * Whether the user can be interrupted with a screen of our own.
 */
class InteractivityUtils(private val context: Context) {

    /**
     * True while the screen is on, so an activity can be started in front of the user; otherwise
     * a heads-up notification is used.
     */
    fun okToDisplayFullScreenNotification(): Boolean {
        val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)!!
        return powerManager.isInteractive
    }
}
