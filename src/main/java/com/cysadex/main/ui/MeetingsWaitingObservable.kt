/*
 * Turns meeting-waiting broadcasts into a Boolean RxJava stream. Each subscriber gets a fresh
 * receiver registered on the activity, with a matching cancellable attached to the emitter.
 */
package com.cysadex.main.ui

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class MeetingsWaitingObservable(private val activity: MainActivity) :
        ObservableOnSubscribe<Boolean> {

    override fun subscribe(e: ObservableEmitter<Boolean>) {
        val receiver =
                MeetingsWaitingReceiver(
                        e,
                        "com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_WAITING"
                )
        receiver.register(activity)

        e.setCancellable(MeetingsWaitingCancellable(this, receiver))
    }
}
