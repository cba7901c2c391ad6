package com.cysadex.meeting

import com.cysadex.engine.EngineContextInterface

import us.zoom.sdk.MeetingService

/**
 * One meeting on the Zoom SDK: joined, or invited to and then joined or rejected. Subclasses get
 * onJoinMeeting before a join and onJoinMeetingComplete after it.
 */
open class Meeting(
    val context: EngineContextInterface,
    protected val meetingService: MeetingService,
    val meetingProcessor: MeetingProcessor,
    val id: String,
    val displayName: String?,
    val isCallUplift: Boolean
) {
    enum class MeetingState {
        NEW,
        INVITED
    }

    var meetingState: MeetingState = MeetingState.NEW

    /** The call being moved into this meeting, if any */
    var upliftedCall: UpliftedCall? = null

    /** Log in to the meeting service if needed, then join; the result goes to the handler. */
    fun attemptLoginAndJoin(handler: MeetingHandler?) {
        throw UnsupportedOperationException("[meetings] joining a meeting on the Zoom SDK is not written yet")
    }

    fun cancel() {
        throw UnsupportedOperationException("[meetings] cancelling a meeting is not written yet")
    }

    open fun onJoinMeeting() {
    }

    open fun onJoinMeetingComplete() {
    }

    open fun reject(isTimeout: Boolean) {
        throw UnsupportedOperationException("[meetings] rejecting a meeting is not written yet")
    }

    open fun destroy() {
        throw UnsupportedOperationException("[meetings] ending a meeting is not written yet")
    }
}
