package com.cysadex.callmanager

import android.content.Context

import com.cysadex.common.Constants
import com.cysadex.log.Logger

/**
 * Keeps the latest ECM call manager data in the settings.
 */
object ECMDataStorage {
    private val log = Logger(ECMDataStorage::class.java)

    const val PREF_ECM_PROFILE = "com.cysadex.cp.Telkomsel_12501.ECMProfile"

    fun update(context: Context, icm: SimpleICM) {
        log.i("Store ECM profile ${icm.mProfile}")
        Constants.putString(PREF_ECM_PROFILE, icm.mProfile)
    }
}
