package com.cysadex.meeting

import android.content.Intent
import android.os.Handler

import com.cysadex.engine.AccountManagement
import com.cysadex.engine.EngineContext
import com.cysadex.im.ChatHolder
import com.cysadex.log.Logger

import org.json.JSONException
import org.json.JSONObject

import us.zoom.sdk.MeetingService
import us.zoom.sdk.MeetingStatus
import us.zoom.sdk.ZoomSDK

/**
 * Runs meetings on the Zoom SDK for the engine: joins, invitations over chat and the meeting
 * broadcasts. It also answers the screens' questions about the current meeting. Its work runs on
 * the engine's meeting looper.
 *
 * A meeting message over chat is a JSON object {"meeting": type, "id": meeting id, ...}, with type
 * "Invite" (optional "version", "HostJoined", "AutoAccept", "Uplift"), "Accept", "Reject" (with
 * "Timeout"), "Joined" or "HostJoined".
 */
class MeetingProcessor(private val context: EngineContext) : MeetingInterface {

    /** The meeting being joined or in progress, read from other threads */
    @Volatile
    private var currentMeeting: Meeting? = null

    /** Invitations not yet joined or rejected, by meeting id */
    private val invitedMeetings = LinkedHashMap<String, MeetingFromIm>()

    private val handler = Handler(context.meetingLooper)

    /** The service this processor listens to */
    private var listenedService: MeetingService? = null

    /** Told once the current meeting has ended */
    private var endHandler: MeetingHandler? = null

    override fun isInMeeting(meetingId: String?): Boolean {
        return meetingId != null && currentMeeting?.id == meetingId
    }

    override fun isInMeeting(): Boolean {
        return currentMeeting != null
    }

    override fun isCurrentMeeting(): Boolean {
        return currentMeeting != null
    }

    /**
     * The SDK's meeting service, initialising the SDK first if needed.
     *
     * @return null when the SDK cannot be initialised (no meeting app key and secret)
     */
    private fun meetingService(): MeetingService? {
        if (!ZoomSDK.getInstance().isInitialized) {
            MeetingSdk.getInstance().initialize(context)
        }
        val service = ZoomSDK.getInstance().meetingService
        if (service != null && service !== listenedService) {
            service.addListener { status, error, _ -> handler.post { onMeetingStatusChanged(status, error) } }
            listenedService = service
        }
        return service
    }

    private fun onMeetingStatusChanged(status: MeetingStatus, error: Int) {
        log.i("Meeting status $status error $error meeting $currentMeeting")
        if (status == MeetingStatus.MEETING_STATUS_IDLE) {
            currentMeeting?.let { remove(it) }
            endHandler?.call(MeetingHandler.Result.SUCCESS)
            endHandler = null
        }
        sendMeetingState(status)
    }


    fun joinMeetingFromUrl(meetingId: String?, participantName: String?, handler: MeetingHandler) {
        val service = meetingService()
        if (meetingId == null || service == null) {
            log.w("Cannot join meeting $meetingId with service $service")
            MeetingError.ZOOM_SDK_ERROR.displayToast(context)
            handler.call(MeetingHandler.Result.FAILURE)
            return
        }
        Meeting(context, service, this, meetingId, participantName, false).attemptLoginAndJoin(handler)
    }

    /** Accept the invitation to this meeting (the notification's or the invitation screen's join) */
    fun joinExistingMeeting(meetingId: String?) {
        val meeting = invitedMeetings[meetingId]
        if (meeting == null) {
            log.w("No invitation to meeting $meetingId")
            return
        }
        meeting.accept()
        joinOrWait(meeting)
    }

    private fun joinOrWait(meeting: MeetingFromIm) {
        if (meeting.isAwaitingHost) {
            log.i("Wait for the host of meeting ${meeting.id}")
            meeting.meetingState = Meeting.MeetingState.WAITING
            broadcastWaiting()
        } else {
            meeting.attemptLoginAndJoin(null)
            rejectWaitingMeetings()
        }
    }

    fun rejectMeeting(meetingId: String?) {
        invitedMeetings[meetingId]?.reject(false) ?: log.w("No invitation to meeting $meetingId")
    }

    /** Reject every invitation not being joined */
    fun rejectWaitingMeetings() {
        for (meeting in ArrayList(invitedMeetings.values)) {
            meeting.reject(false)
        }
    }

    fun returnToMeeting() {
        val returned = currentMeeting != null && meetingService()?.returnToMeeting(context) == true
        log.i("Return to meeting $currentMeeting: $returned")
    }

    fun endCurrentMeeting(handler: MeetingHandler) {
        val service = meetingService()
        if (currentMeeting == null || service == null
            || service.meetingStatus == MeetingStatus.MEETING_STATUS_IDLE) {
            log.i("No meeting in progress to end: $currentMeeting")
            currentMeeting?.let { remove(it) }
            handler.call(MeetingHandler.Result.SUCCESS)
            return
        }
        endHandler = handler
        service.leaveCurrentMeeting(false)
    }

    /** Broadcast the state of this meeting (the current one when null) and whether one is waiting */
    fun broadcastMeetingValues(meetingId: String?) {
        val status = if (currentMeeting != null && (meetingId == null || isInMeeting(meetingId))) {
            meetingService()?.meetingStatus
        } else {
            null
        }
        sendMeetingState(status ?: MeetingStatus.MEETING_STATUS_IDLE)
        broadcastWaiting()
    }

    fun cancelMeeting(meetingId: String?) {
        val meeting = if (isInMeeting(meetingId)) currentMeeting else invitedMeetings[meetingId]
        meeting?.cancel() ?: log.w("No meeting $meetingId to cancel")
    }

    /** Called by a meeting as it starts joining: it becomes the current meeting */
    fun onJoining(meeting: Meeting) {
        invitedMeetings.remove(meeting.id)
        currentMeeting = meeting
        broadcastWaiting()
    }

    /** Called by a meeting once it is cancelled, rejected or over: stop tracking and destroy it */
    fun remove(meeting: Meeting) {
        val wasInvited = invitedMeetings.remove(meeting.id, meeting)
        if (currentMeeting === meeting) {
            currentMeeting = null
        } else if (!wasInvited) {
            return
        }
        meeting.destroy()
        broadcastWaiting()
    }

    private fun sendMeetingState(status: MeetingStatus) {
        context.sendBroadcast(Intent("com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE")
            .setPackage(context.packageName)
            .putExtra("meeting state", status)
            .putExtra("meeting id", currentMeeting?.id))
    }

    private fun broadcastWaiting() {
        val waiting = invitedMeetings.values.any { it.meetingState == Meeting.MeetingState.WAITING }
        context.sendBroadcast(Intent("com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_WAITING")
            .setPackage(context.packageName)
            .putExtra("com.cysadex.cp.Telkomsel_12501meeting is waiting", waiting))
    }

    /**
     * Called by the chat engine for every incoming chat message.
     *
     * @return true when the message is a meeting message, which is then handled here and must
     * not be stored as a chat message
     */
    fun onIncomingChatMessage(from: String, body: String): Boolean {
        val message = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return false
        }
        val type = message.optString("meeting", null)
        val meetingId = message.optString("id", null)
        if (type == null || meetingId == null) {
            return false
        }
        handler.post { onMeetingMessage(from, type, meetingId, message) }
        return true
    }

    private fun onMeetingMessage(from: String, type: String, meetingId: String, message: JSONObject) {
        log.i("Meeting message $type for meeting $meetingId from $from")
        val invited = invitedMeetings[meetingId]
        when (type) {
            "Invite" -> onInvite(from, meetingId, message)
            "HostJoined" -> if (invited?.meetingState == Meeting.MeetingState.WAITING) {
                invited.handleHostJoined()
            } else {
                // Not accepted yet: joining follows at once when it is accepted
                invited?.isAwaitingHost = false
            }
            else -> log.i("Nothing to do for $type")
        }
    }

    private fun onInvite(from: String, meetingId: String, message: JSONObject) {
        val service = meetingService()
        if (service == null || isInMeeting(meetingId) || invitedMeetings.containsKey(meetingId)) {
            log.w("Ignore invitation to meeting $meetingId with service $service")
            return
        }
        val meeting = MeetingFromIm(context, service, this, Chat(from), meetingId, from,
            AccountManagement(context).displayName, message.optBoolean("AutoAccept"),
            message.optBoolean("Uplift"), message.optInt("version"))
        meeting.isAwaitingHost = !message.optBoolean("HostJoined", true)
        invitedMeetings[meetingId] = meeting
        when {
            meeting.isCallUplift -> {
                meeting.handleUpliftInvite()
                joinOrWait(meeting)
            }
            meeting.shouldAutoAccept() -> joinExistingMeeting(meetingId)
            else -> meeting.handleInvite()
        }
    }

    /**
     * Sends a meeting message ("Invite", "Accept", "Joined" or "Reject") with its parameters to
     * the chat address "to".
     */
    fun sendSpecialMessage(
        chatHolder: ChatHolder?,
        meetingId: String,
        type: String,
        showInChat: Boolean,
        to: String?,
        parameters: Map<String, Any>?
    ) {
        val body = specialMessage(meetingId, type, parameters)
        log.i("Send $body to $to over $chatHolder")
        context.getIMProcessor().sendMessage(arrayOf(to), null, 0, body, null) { result ->
            log.i("Meeting message $type for $meetingId sent to $to: $result")
        }
    }

    /** The chat a meeting message came in on */
    private class Chat(val jid: String) : ChatHolder {
        override fun toString() = "<Chat $jid>"
    }

    companion object {
        private val log = Logger(MeetingProcessor::class.java)

        /** The body of a meeting message */
        @JvmStatic
        fun specialMessage(meetingId: String, type: String, parameters: Map<String, Any>?): String {
            val message = JSONObject(parameters ?: emptyMap<String, Any>())
            return message.put("meeting", type).put("id", meetingId).toString()
        }
    }
}
