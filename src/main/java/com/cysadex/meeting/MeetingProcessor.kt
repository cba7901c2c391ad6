package com.cysadex.meeting

import com.cysadex.engine.EngineContext
import com.cysadex.im.ChatHolder

/**
 * Runs meetings on the Zoom SDK for the engine: joins, invitations over chat and the meeting
 * broadcasts. It also answers the screens' questions about the current meeting.
 */
class MeetingProcessor(private val context: EngineContext) : MeetingInterface {

    /** The meeting being joined or in progress, read from other threads */
    @Volatile
    private var currentMeeting: Meeting? = null

    override fun isInMeeting(meetingId: String?): Boolean {
        return meetingId != null && currentMeeting?.id == meetingId
    }

    override fun isInMeeting(): Boolean {
        return currentMeeting != null
    }

    override fun isCurrentMeeting(): Boolean {
        return currentMeeting != null
    }

    private fun notWritten(what: String): UnsupportedOperationException {
        return UnsupportedOperationException("[meetings] $what is not written yet")
    }

    fun onIncomingChatMessage(from: String, body: String): Boolean = false // [meetings] handles meeting messages

    fun joinMeetingFromUrl(meetingId: String?, participantName: String?, handler: MeetingHandler) {
        throw notWritten("joining a meeting from a link")
    }

    fun joinExistingMeeting(meetingId: String?) {
        throw notWritten("joining an invited meeting")
    }

    fun rejectMeeting(meetingId: String?) {
        throw notWritten("rejecting a meeting")
    }

    fun rejectWaitingMeetings() {
        throw notWritten("rejecting waiting meetings")
    }

    fun returnToMeeting() {
        throw notWritten("returning to a meeting")
    }

    fun endCurrentMeeting(handler: MeetingHandler) {
        throw notWritten("ending the current meeting")
    }

    fun broadcastMeetingValues(meetingId: String?) {
        throw notWritten("broadcasting the meeting values")
    }

    fun cancelMeeting(meetingId: String?) {
        throw notWritten("cancelling a meeting")
    }

    /**
     * Sends a meeting message ("Accept", "Joined" or "Reject") with its parameters over the chat
     * that brought the invitation.
     */
    fun sendSpecialMessage(
        chatHolder: ChatHolder?,
        meetingId: String,
        type: String,
        showInChat: Boolean,
        to: String?,
        parameters: Map<String, Any>?
    ) {
        throw notWritten("sending meeting messages over chat")
    }
}
