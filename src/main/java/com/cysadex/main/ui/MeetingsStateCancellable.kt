package com.cysadex.main.ui

import io.reactivex.functions.Cancellable

/**
 * Unregisters the meeting state receiver from the Context it registered with (the receiver
 * remembers it, as the observable keeps its activity private).
 */
internal class MeetingsStateCancellable(
    observable: MeetingsStateObservable,
    private val receiver: MeetingsStateReceiver
) : Cancellable {
    override fun cancel() {
        receiver.unregister()
    }
}
