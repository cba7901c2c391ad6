package com.cysadex.cdap

/**
 * Outcome of a CDAP request. The ordinal travels as the int extra
 * "com.cysadex.cp.Telkomsel_12501.CdapResult", so new values go at the end and the order stays.
 */
enum class CDAPResults {
    CDAP_BRANDING_SUCCESS,
    CDAP_LIST_SUCCESS,
    // The CDAP host name could not be resolved, which usually means there is no usable network.
    CDAP_UNKNOWN_HOST,
    // Any other I/O failure while talking to the CDAP server.
    CDAP_CONNECTION_ERROR,
    // The answer could not be parsed.
    CDAP_INVALID_DATA,
    CDAP_DISK_WRITE_ERROR,
    CDAP_UNEXPECTED_ERROR
}
