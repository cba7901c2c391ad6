package com.cysadex.cdap

interface CDAPURLInterface {
    /**
     * Returns the URL of one kind of CDAP request: "poll", "branding" or "list".
     */
    fun getCDAPUrl(kind: String): String
}
