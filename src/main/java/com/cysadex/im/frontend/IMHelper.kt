package com.cysadex.im.frontend

import android.content.Context
import android.content.Intent

import com.cysadex.common.Constants
import com.cysadex.engine.AppService
import com.cysadex.log.Logger

/**
 * Chat state read from the settings, and the start of the chat login.
 */
object IMHelper {
    private val log = Logger(IMHelper::class.java)

    /**
     * Chat is enabled for the account, the user has not signed out of it and an IM address is
     * stored.
     */
    @JvmStatic
    val isEnabledAndSignedIn: Boolean
        get() = Constants.getBoolean(Constants.PREF_IM_ENABLED, false) &&
                !Constants.getBoolean(Constants.PREF_IM_SIGNED_OUT, false) &&
                !Constants.getString(Constants.PREF_IM_ADDRESS).isNullOrEmpty()

    /**
     * Asks AppService to log in to chat, if chat is enabled for the account.
     */
    @JvmStatic
    fun maybeStartIMService(context: Context) {
        val enabled = Constants.getBoolean(Constants.PREF_IM_ENABLED, false)
        log.i("Maybe start IM service, chat enabled $enabled")
        if (enabled) {
            context.startService(
                Intent(context, AppService::class.java)
                    .setAction("com.cysadex.cp.Telkomsel_12501.im.action.LOGIN")
            )
        }
    }
}
