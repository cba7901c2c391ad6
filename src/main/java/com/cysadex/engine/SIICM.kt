/*
 * Handles ICM data retrieved for a mailbox by parsing each retrieved object into a SimpleICM. When
 * that structure is ECM, it stores the data and sends its profile through CallManagerStatusIntent,
 * and it always ends with a local CALL_MANAGER_CHANGED broadcast.
 */
package com.cysadex.engine

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.SimpleICM
import com.cysadex.engine.notifications.CallManagerStatusIntent
import com.cysadex.log.Logger

import org.json.JSONObject

class SIICM(parameters: SIParameters, private val siContactGroups: SIContactGroups) :
    ServiceIndication("Meta_SubscriberDevice_MetaSphere_ICM", parameters) {

    companion object {
        private val log = Logger(SIICM::class.java)
    }

    override fun useOriginalProtocol(): Boolean = true

    override fun processGetData(data: JSONObject, objectIdentity: JSONObject?, lastObject: Boolean) {
        log.d("Retrieved ICM data: $data")

        // The parse also receives the contact groups supplied at construction.
        val icm = SimpleICM(context, data, siContactGroups)
        log.d("ICM structure is $icm")

        // Non-ECM structures skip storage and the status intent but still reach the broadcast
        // below.
        if (icm.isECM) {
            ECMDataStorage.update(context, icm)

            CallManagerStatusIntent.get()
                .send(context, mailboxId, mailboxNumber, CallManagerStatusIntent.CallManagerProfile.fromICM(icm.mProfile))
        }

        // Always tell local listeners that the call manager data for this mailbox has changed
        val intent = Intent("com.cysadex.cp.Telkomsel_12501" + ".CALL_MANAGER_CHANGED")
        // The action string names no mailbox, so this extra alone identifies which mailbox
        // changed.
        intent.putExtra("MailboxId", mailboxId)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
