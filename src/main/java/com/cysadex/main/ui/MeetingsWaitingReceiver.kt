/*
 * Forwards each matching broadcast to an RxJava emitter as a Boolean read from an intent extra.
 */
package com.cysadex.main.ui

import android.content.Context
import android.content.Intent

import com.cysadex.common.MaxBroadcastReceiver

import io.reactivex.ObservableEmitter

class MeetingsWaitingReceiver internal constructor(
    private val e: ObservableEmitter<Boolean>,
    action: String
) : MaxBroadcastReceiver(action) {
    override fun onReceive(
        context: Context,
        intent: Intent
    ) {
        // Intents whose action differs from the one given at construction are ignored.
        if(action == intent.action) {
            // A missing extra reads as false, so it is emitted as "not waiting".
            val isMeetingWaiting = intent.getBooleanExtra(
                "com.cysadex.cp.Telkomsel_12501meeting is waiting", false
            )
            MainActivity.log.i("Meeting waiting changed, meeting waiting? $isMeetingWaiting")
            e.onNext(isMeetingWaiting)
        }
    }
}
