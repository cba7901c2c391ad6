package com.cysadex.meeting

import android.content.Context

import com.cysadex.engine.EngineContextInterface
import com.cysadex.log.Logger

import us.zoom.sdk.JoinMeetingParams
import us.zoom.sdk.MeetingService

/**
 * One meeting on the Zoom SDK: joined, or invited to and then joined or rejected. Subclasses get
 * onJoinMeeting before a join and onJoinMeetingComplete after it. The processor keeps track of
 * it until it is cancelled, rejected or over, and then destroys it.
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
        INVITED,
        /** Accepted, waiting for the host to join before joining */
        WAITING,
        JOINING,
        REJECTED,
        CANCELLED
    }

    var meetingState: MeetingState = MeetingState.NEW

    /** The call being moved into this meeting, if any */
    var upliftedCall: UpliftedCall? = null

    /**
     * Join on the meeting service; the processor logged in to it (initialised the SDK) before
     * this meeting was made. The result goes to the handler; a failure is also shown as a toast.
     */
    fun attemptLoginAndJoin(handler: MeetingHandler?) {
        log.i("Join meeting $id")
        onJoinMeeting()
        meetingState = MeetingState.JOINING
        meetingProcessor.onJoining(this)

        val params = JoinMeetingParams()
        params.meetingNo = id
        params.displayName = displayName
        val error = meetingService.joinMeetingWithParams(context as Context, params)
        if (error != us.zoom.sdk.MeetingError.MEETING_ERROR_SUCCESS) {
            log.w("Join meeting $id failed with error $error")
            MeetingError.fromZoomError(error).displayToast(context)
            meetingProcessor.remove(this)
            handler?.call(MeetingHandler.Result.FAILURE)
            return
        }
        onJoinMeetingComplete()
        handler?.call(MeetingHandler.Result.SUCCESS)
    }

    /** Stop this meeting: leave it if it is being joined, and stop tracking it. */
    fun cancel() {
        log.i("Cancel meeting $id in state $meetingState")
        if (meetingState == MeetingState.JOINING) {
            meetingService.leaveCurrentMeeting(false)
        }
        meetingState = MeetingState.CANCELLED
        meetingProcessor.remove(this)
    }

    open fun onJoinMeeting() {
    }

    open fun onJoinMeetingComplete() {
    }

    open fun reject(isTimeout: Boolean) {
        log.i("Reject meeting $id, timeout $isTimeout")
        meetingState = MeetingState.REJECTED
        meetingProcessor.remove(this)
    }

    /** Called by the processor once it no longer tracks this meeting. */
    open fun destroy() {
        log.i("Meeting $id is over")
    }

    companion object {
        private val log = Logger(Meeting::class.java)
    }
}
