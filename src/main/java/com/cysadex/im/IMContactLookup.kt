package com.cysadex.im

import android.content.Context
import android.os.AsyncTask
import android.provider.ContactsContract

import com.cysadex.contacts.AbstractContactDetails
import com.cysadex.log.Logger

/**
 * Looks up the contact name for a chat address off the main thread, then fills in the details'
 * name (the address itself when no contact has it) and calls updateContactDetails on the main
 * thread.
 */
class IMContactLookup(
    private val context: Context,
    private val details: AbstractContactDetails
) : AsyncTask<String?, Void?, String?>() {

    companion object {
        private val log = Logger(IMContactLookup::class.java)
    }

    override fun doInBackground(vararg params: String?): String? {
        val jid = params.firstOrNull() ?: return null
        return findContactName(jid) ?: jid
    }

    override fun onPostExecute(result: String?) {
        details.name = result
        details.updateContactDetails(context)
    }

    private fun findContactName(jid: String): String? {
        try {
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.DISPLAY_NAME),
                ContactsContract.Data.MIMETYPE + " = ? AND " +
                        ContactsContract.CommonDataKinds.Im.DATA + " = ?",
                arrayOf(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, jid),
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    return cursor.getString(0)
                }
            }
        } catch (e: SecurityException) {
            log.w("Cannot read contacts: $e")
        }
        return null
    }
}
