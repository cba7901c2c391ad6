package com.cysadex.cdap

import android.content.Context
import android.text.format.DateUtils

import com.cysadex.common.Constants
import com.cysadex.common.TimeUtils
import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.log.Logger

/**
 * Public class with retrieveServiceProviderList() and
 * retrieveServiceProviderBranding() methods.
 */
class CDAPRetrieval(private val context: Context) {

    /**
     * Kick off the process of retrieving the service provider list from CDAP
     */
    fun retrieveServiceProviderList() {
        mLog.i("Starting CDAPListThread")
        // Each call builds its own client factory and URL helper and starts a new thread without
        // waiting for it.
        CDAPListThread(context, GzipHttpClientFactory(), CDAPURL(context)).start()
    }

    /**
     * Kick off the process of retrieving the service provider branding from CDAP, when it is due:
     * when not yet logged in, or when more than UPDATE_FREQUENCY has passed since the last
     * retrieval. The CDAPBrandingThread broadcasts its result.
     *
     * @param listener The listener using the returned data.
     */
    fun retrieveServiceProviderBranding(listener: CDAPResultListener?) {
        // With the default 0, the elapsed time equals the current time in milliseconds.
        val lastCDAPRetrieval = Constants.getLong("com.cysadex.cp.Telkomsel_12501.LastCDAPUpdateTime", 0L)
        val timeSinceLastCDAPRetrieval = TimeUtils.currentTimeMillis() - lastCDAPRetrieval
        val isLoggedIn = Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.HasLoggedIn", false)
        if (!isLoggedIn || timeSinceLastCDAPRetrieval > UPDATE_FREQUENCY) {
            mLog.i("Starting CDAPBrandingThread")
            CDAPBrandingThread(context, GzipHttpClientFactory(), CDAPURL(context), listener).start()
        } else {
            mLog.d("Didn't get CDAP branding - not enough time has passed since the last time we got it.")
        }
    }

    companion object {
        // The time between subsequent CDAP polls.
        private const val UPDATE_FREQUENCY = 2 * DateUtils.DAY_IN_MILLIS
        private val mLog = Logger(CDAPRetrieval::class.java)
    }
}
