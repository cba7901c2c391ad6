package com.cysadex.common.frontend

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.log.Logger
import com.cysadex.util.Strings

/**
 * Shows the window's indeterminate progress spinner while local DOING_WORK broadcasts say some
 * category of work is running, and hides it when they say none is.
 */
class LoadingSpinnerReceiver(private val activity: Activity) :
        MaxLocalBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.DOING_WORK") {

    override fun onReceive(context: Context, intent: Intent) {
        if (action == intent.action) {
            val categories = Strings.convertCommaSeparatedStringToBooleanArray(
                    intent.getStringExtra("com.cysadex.cp.Telkomsel_12501.WorkItemCategories"))
            val busy = categories.any { it }
            log.d("Doing work: ", busy)
            activity.setProgressBarIndeterminateVisibility(busy)
        }
    }

    companion object {
        private val log = Logger(LoadingSpinnerReceiver::class.java)
    }
}
