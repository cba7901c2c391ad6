package com.cysadex.main.ui

import io.reactivex.functions.Cancellable

/**
 * Unregisters the meeting waiting receiver from the Context it registered with (the receiver
 * remembers it, as the observable keeps its activity private).
 */
internal class MeetingsWaitingCancellable(
    observable: MeetingsWaitingObservable,
    private val receiver: MeetingsWaitingReceiver
) : Cancellable {
    override fun cancel() {
        receiver.unregister()
    }
}
