/*
 * Resolves the current mailbox ID, preferring a value passed in a Bundle and otherwise reading the
 * one stored under PREF_MAILBOX_ID, where -1 means logged out.
 */
package com.cysadex.common

import android.os.Bundle
import com.cysadex.common.Constants.PREF_MAILBOX_ID
import com.cysadex.common.Constants.getLong
import com.cysadex.common.Constants.putLong
import com.cysadex.log.Logger

object MailboxId {
    private val log = Logger(MailboxId::class.java)
    const val LOGGED_OUT = -1L

    @JvmStatic
    fun get(extras: Bundle?): Long {
        // A present key wins even if its value is LOGGED_OUT.
        return if(extras != null && extras.containsKey(PREF_MAILBOX_ID)) {
                extras.getLong(PREF_MAILBOX_ID)
            } else {
                log.d("No mailbox ID in extras: $extras")
                MailboxId.get()
            }
    }

    @JvmStatic
    fun setInSharedPrefs(id: Long) = putLong(PREF_MAILBOX_ID, id)

    @JvmStatic
    fun get() = getLong(PREF_MAILBOX_ID, LOGGED_OUT)

    @JvmStatic
    fun loggedIn() = get() != LOGGED_OUT
}
