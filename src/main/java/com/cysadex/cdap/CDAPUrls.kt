package com.cysadex.cdap

import com.cysadex.common.Constants

/**
 * The kinds of URL a CDAP branding file carries. In its "urls" object each key is
 * "<urlType>-<locale>" (e.g. "access-default"); each URL is stored as "<preferencesBase>.<locale>".
 */
enum class CDAPUrls(val urlType: String, val preferencesBase: String) {
    ACCESS("access", Constants.PREF_ACCESS_URL_BASE),
    CREATE_ACCOUNT("createAccount", Constants.PREF_CREATE_ACCOUNT_URL_BASE),
    FORGOTTEN_DETAILS("forgottenDetails", Constants.PREF_FORGOTTEN_DETAILS_URL_BASE),
    STATUS("status", Constants.PREF_STATUS_URL_BASE),
    UPGRADE("upgrade", Constants.PREF_UPGRADE_URL_BASE),
    PROVISIONING("provisioning", Constants.PREF_PROVISIONING_URL_BASE)
}
