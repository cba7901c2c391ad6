/*
 * Turns meeting state broadcasts into an RxJava stream. Each subscription registers its own
 * receiver on the activity, and the emitter gets a cancellable that holds that receiver for when
 * the subscription ends.
 */
package com.cysadex.main.ui

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

import us.zoom.sdk.MeetingStatus

internal class MeetingsStateObservable(private val activity: MainActivity) :
        ObservableOnSubscribe<MeetingStatus> {

    override fun subscribe(e: ObservableEmitter<MeetingStatus>) {
        val receiver =
                MeetingsStateReceiver(
                        e,
                        "com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE"
                )
        receiver.register(activity)

        e.setCancellable(MeetingsStateCancellable(this, receiver))
    }
}
