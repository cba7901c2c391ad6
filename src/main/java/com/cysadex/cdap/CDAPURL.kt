package com.cysadex.cdap

import android.content.Context
import android.net.Uri

import com.cysadex.common.Constants

/**
 * Builds CDAP request URLs from the configured server address and the stored service provider ID,
 * e.g. http://127.0.0.1:8089/branding?id=<provider id>.
 */
class CDAPURL(context: Context) : CDAPURLInterface {

    override fun getCDAPUrl(kind: String): String {
        val base = Constants.getString(PREF_CDAP_SERVER_URL, DEFAULT_CDAP_SERVER_URL)
        val serviceProviderId = Constants.getString(Constants.PREF_SERVICE_PROVIDER_ID, "")
        return Uri.parse(base).buildUpon()
            .appendPath(kind)
            .appendQueryParameter("id", serviceProviderId)
            .build()
            .toString()
    }

    companion object {
        // The CDAP server address is a setting; by default it is this machine.
        const val PREF_CDAP_SERVER_URL = "com.cysadex.cp.Telkomsel_12501.CdapServerUrl"
        const val DEFAULT_CDAP_SERVER_URL = "http://127.0.0.1:8089"
    }
}
