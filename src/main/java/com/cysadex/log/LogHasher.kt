package com.cysadex.log

/**
 * Hides personal text such as names in the log while keeping equal values recognisable.
 */
object LogHasher {
    @JvmStatic
    fun logHasher(text: String?): String {
        return if (text == null) "null" else "#" + String.format("%08x", text.hashCode())
    }
}
