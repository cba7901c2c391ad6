package com.cysadex.cdap

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.log.Logger

import org.json.JSONException

import java.io.IOException
import java.net.UnknownHostException

/**
 * Base of the threads that talk to the CDAP server. Each thread ends by broadcasting its
 * CDAPResults locally.
 */
abstract class CDAPThread(
    protected val context: Context,
    protected val gzipHttpClientFactory: GzipHttpClientFactory,
    protected val cdapUrlInterface: CDAPURLInterface
) : Thread() {

    /**
     * Fetches the body of the given URL over HTTP.
     */
    @Throws(IOException::class)
    protected fun fetchData(url: String, factory: GzipHttpClientFactory): String {
        mLog.d("Fetch CDAP data from ", url)
        return factory.get(url)
    }

    /**
     * Maps a failure of a CDAP request to the result that is broadcast.
     */
    protected fun handleException(e: Exception): CDAPResults {
        val result = when (e) {
            is UnknownHostException -> CDAPResults.CDAP_UNKNOWN_HOST
            is JSONException -> CDAPResults.CDAP_INVALID_DATA
            is IOException -> CDAPResults.CDAP_CONNECTION_ERROR
            else -> CDAPResults.CDAP_UNEXPECTED_ERROR
        }
        mLog.exception("CDAP request failed with $result", e)
        return result
    }

    /**
     * Sends the local "CdapRequestComplete" broadcast with the result's ordinal and, for a list
     * request, the list.
     */
    protected fun broadcastResult(result: CDAPResults, list: ArrayList<String>?) {
        mLog.i("Broadcast CDAP result ", result)
        val intent = Intent("com.cysadex.cp.Telkomsel_12501.CdapRequestComplete")
        intent.putExtra("com.cysadex.cp.Telkomsel_12501.CdapResult", result.ordinal)
        if (list != null) {
            intent.putStringArrayListExtra("com.cysadex.cp.Telkomsel_12501.CdapList", list)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    companion object {
        private val mLog = Logger(CDAPThread::class.java)
    }
}
