package com.cysadex.cdap

import android.content.Context

import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.log.Logger

import org.json.JSONArray

/**
 * Fetches the list of service provider IDs from CDAP. The server answers the "list" URL with a
 * JSON array of IDs, e.g. ["acme", "example"].
 */
class CDAPListThread(
    context: Context,
    gzipHttpClientFactory: GzipHttpClientFactory,
    cdapUrl: CDAPURL
) : CDAPThread(context, gzipHttpClientFactory, cdapUrl) {

    override fun run() {
        val providers = ArrayList<String>()
        val result = try {
            val data = fetchData(cdapUrlInterface.getCDAPUrl("list"), gzipHttpClientFactory)
            val array = JSONArray(data)
            for (i in 0 until array.length()) {
                providers.add(array.getString(i))
            }
            mLog.i("Retrieved ", providers.size, " service providers")
            CDAPResults.CDAP_LIST_SUCCESS
        } catch (e: Exception) {
            handleException(e)
        }
        broadcastResult(result, if (result == CDAPResults.CDAP_LIST_SUCCESS) providers else null)
    }

    companion object {
        private val mLog = Logger(CDAPListThread::class.java)
    }
}
