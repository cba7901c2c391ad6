/*
 * Passes meeting state broadcasts to an RxJava emitter for MainActivity's meeting stream. Only
 * intents with this receiver's action and a MeetingStatus in their "meeting state" extra are
 * emitted, the extra MeetingProcessor sets when it broadcasts.
 */
package com.cysadex.main.ui

import android.content.Context
import android.content.Intent

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.ObservableEmitter

import us.zoom.sdk.MeetingStatus

class MeetingsStateReceiver internal constructor(
    private val e: ObservableEmitter<MeetingStatus>,
    action: String
) : MaxBroadcastReceiver(action) {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // Intents with other actions, or without a meeting state, are ignored.
        if (action == intent.action) {
            val status = intent.getSerializableExtra("meeting state") as? MeetingStatus
            MainActivity.log.i("Meeting state changed: $status")
            if (status != null) {
                e.onNext(status)
            }
        }
    }
}
