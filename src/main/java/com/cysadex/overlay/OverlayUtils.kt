package com.cysadex.overlay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.cysadex.common.Constants
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.log.Logger

/**
 * Asks, once, for the permission to draw over other apps, which incoming call screens need.
 */
object OverlayUtils {
    private val log = Logger(OverlayUtils::class.java)

    /**
     * Shows a popup explaining the permission, unless it is granted or the popup was shown before.
     * Going to the settings calls onPopupShown; declining calls onNoPopup.
     *
     * @return true if the popup is shown
     */
    @JvmStatic
    fun checkOverlayPermission(activity: Activity, onPopupShown: () -> Unit, onNoPopup: () -> Unit): Boolean {
        if (Settings.canDrawOverlays(activity) ||
            Constants.getBoolean(Constants.PREF_OVERLAY_PERMISSIONS_DISPLAYED, false)) {
            return false
        }
        Constants.putBoolean(Constants.PREF_OVERLAY_PERMISSIONS_DISPLAYED, true)
        log.i("Ask for the overlay permission")
        AlertDialog.Builder(activity)
            .setTitle(R.string.overlay_permission_title)
            .setMessage(activity.getString(R.string.overlay_permission_message, activity.getString(R.string.BRAND_NAME)))
            .setCancelable(false)
            .setPositiveButton(R.string.goto_settings) { _, _ ->
                log.user("Go to overlay permission settings")
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName)))
                onPopupShown()
            }
            .setNegativeButton(R.string.global_Cancel) { _, _ ->
                log.user("Declined overlay permission")
                onNoPopup()
            }
            .show()
        return true
    }
}
