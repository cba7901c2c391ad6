package com.cysadex.cdap

/**
 * The CDAP server gave an answer that cannot be used.
 */
class CDAPException(message: String) : Exception(message)
