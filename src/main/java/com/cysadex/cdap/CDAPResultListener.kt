package com.cysadex.cdap

/**
 * Told about CDAP outcomes that the user interface has to act on.
 */
interface CDAPResultListener {
    /**
     * The CDAP server does not know the stored service provider ID.
     */
    fun notifyServiceProviderIdInvalid()
}
