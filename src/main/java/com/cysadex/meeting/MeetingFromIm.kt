package com.cysadex.meeting

import android.content.Context
import android.content.Intent
import android.os.Handler

import com.cysadex.common.InteractivityUtils
import com.cysadex.contacts.AbstractContactDetails
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.engine.EngineContextInterface
import com.cysadex.im.ChatHolder
import com.cysadex.im.IMContactLookup
import com.cysadex.log.LogHasher
import com.cysadex.log.Logger
import com.cysadex.meeting.frontend.MeetingInvitationActivity

import us.zoom.sdk.MeetingService

/**
 * A [Meeting] whose invitation arrived over IM. It answers by sending special "Accept",
 * "Reject" and "Joined" messages in the IM channel.
 */
open class MeetingFromIm(
    context: EngineContextInterface,
    meetingService: MeetingService,
    meetingProcessor: MeetingProcessor,
    @JvmField val chatHolder: ChatHolder?,
    id: String,
    from: String?,
    displayName: String?,
    private val autoAccept: Boolean,
    isCallUplift: Boolean,
    /** The version number of the message that initiated this meeting */
    @JvmField val version: Int
) : Meeting(context, meetingService, meetingProcessor, id, displayName, isCallUplift) {

    /** Whether this meeting is waiting for the host **/
    @JvmField
    var isAwaitingHost: Boolean = false

    /** The party who the special message came from **/
    @JvmField
    val from: String? = from

    /** The interactivity utils to verify if a full screen intent is allowed. **/
    private val interactivityUtils = InteractivityUtils(context as Context)

    /** A runnable to call when the invitation times out **/
    private val invitationTimeout: Runnable = object : Runnable {
        // This runs INVITE_TIMEOUT_MS (300000 ms, 5 minutes) after handleInvite unless a join or
        // destroy removes it first. It sends Reject with Timeout set to true.
        override fun run() {
            log.i("Invitation has timed out. Rejecting invitation.")
            cancel()
            reject(true)
        }
    }

    /** The handler that runs the invitation timeout **/
    private var handler: Handler? = null

    init {
        // chatHolder and from are declared nullable, but construction fails unless both are set,
        // so later uses can rely on them.
        if (chatHolder == null) {
            throw IllegalArgumentException("Unable to start meeting $id: chatHandler cannot be null.")
        }
        if (from == null) {
            throw IllegalArgumentException("Unable to start meeting $id: from cannot be null.")
        }
    }

    /**
     * Handle a host joined message
     */
    open fun handleHostJoined() {
        // A host-joined message is only acted on while waiting for the host. Otherwise it is
        // logged and dropped.
        if (isAwaitingHost) {
            // The host has joined, so join the meeting and reject any other waiting meetings
            attemptLoginAndJoin(null)
            meetingProcessor.rejectWaitingMeetings()
        } else {
            log.i("Ignore host join message $id as we aren't waiting for the host")
        }
    }

    /** Stop the invitation timeout and mark any uplifted call as uplifting to this meeting.
     */
    override fun onJoinMeeting() {
        // Removing the callback here stops the timeout from rejecting a meeting that is already
        // being joined.
        handler?.removeCallbacks(invitationTimeout)
        upliftedCall?.isUpliftingToMeeting = true
    }

    /** Accept the meeting, upon which we will try to join */
    fun accept() {
        // Accepting does not stop the invite timer. That only happens in onJoinMeeting or destroy.
        cancelNotification()
        meetingProcessor.sendSpecialMessage(chatHolder, id, "Accept", false, from, null)
    }

    /**
     * Respond to this after we join (or at least attempt to initiate a join).
     */
    override fun onJoinMeetingComplete() {
        // "Joined" is only sent when the initiating message has version 1 or higher. Version 0
        // senders get no reply after the join.
        if (version >= 1) {
            meetingProcessor.sendSpecialMessage(chatHolder, id, "Joined",
                false, from, null)
        }
        cancelNotification()
    }

    /**
     * Reject a pending meeting.
     */
    override fun reject(isTimeout: Boolean) {
        // The Reject message carries a "Timeout" flag, so the other party can tell a timeout from
        // a user decline.
        super.reject(isTimeout)

        // Make sure that if we reject the meeting, we cancel its notification.
        cancelNotification()

        val parameters = HashMap<String, Any>()
        parameters.put("Timeout", isTimeout)
        meetingProcessor.sendSpecialMessage(
            chatHolder,
            id,
            "Reject",
            false,
            from,
            parameters
        )
    }

    /** Handle an invite which has come from the IM channel */
    fun handleInvite() {
        log.i("Starting invitation activity for meeting $this")
        meetingState = Meeting.MeetingState.INVITED

        // When a full-screen notification is not allowed, no activity is started and the intent
        // only backs the heads-up notification.
        val useHeadsUpNotification = !interactivityUtils.okToDisplayFullScreenNotification()

        // Show the invitation screen, or just get its intent for a heads-up notification
        val intent = launchMeetingInvitation(useHeadsUpNotification)

        // This clears any earlier incoming-invitation notification before the new one is built.
        cancelNotification()

        // Lookup the name of the inviting party
        val contactDetails: AbstractContactDetails = object : AbstractContactDetails() {
            override fun updateContactDetails(context: Context) {

                // Show a notification naming the inviting party. Tapping it opens the
                // invitation screen.
                log.i("Building meeting invite notification for name $name")
                // The notification is only shown when the contact lookup calls
                // updateContactDetails. Its id must match the one in cancelNotification.
                MeetingUtils.showNotification(
                    context,
                    MeetingUtils.NOTIFICATION_INCOMING_INVITATION,
                    context.getString(R.string.meeting_notify_title),
                    context.getString(R.string.meeting_notify_body, name),
                    intent,
                    useHeadsUpNotification,
                    this@MeetingFromIm.id
                )
            }
        }
        val contactLookup = IMContactLookup(context as Context, contactDetails)
        contactLookup.execute(from)
        // Start the invite timer
        handler = Handler()
        handler?.postDelayed(invitationTimeout, INVITE_TIMEOUT_MS.toLong())
    }

    /**
     * If there is a notification for this meeting cancel it now
     */
    private fun cancelNotification() {
        MeetingUtils.cancelNotification(context as Context, MeetingUtils.NOTIFICATION_INCOMING_INVITATION)
    }

    /**
     * Launch the Meeting Invitation Activity.
     *
     * @returns the intent used to start the activity
     */
    fun launchMeetingInvitation(useHeadsUpNotification: Boolean): Intent {
        // Put us into the activity to accept and decline
        log.d("Launch Meeting activity. useHeadsUpNotification $useHeadsUpNotification this $this")

        // The context is cast to Context, so the engine context must also be an Android Context.
        val intent = Intent(context as Context, MeetingInvitationActivity::class.java)

        // Start in a new task, kept out of the history and the recents list.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY
            or Intent.FLAG_ACTIVITY_NEW_TASK
            or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
        )

        // Add extras to the intent, which will be used to set initial state of Meeting Invite Activity
        intent.putExtra("meeting_id", id)
        intent.putExtra("from", from)

        // The intent is always returned so that the heads-up notification can open the same screen
        // later.
        if (!useHeadsUpNotification) {
            // Start the Meeting Invite activity if we can interact with the user.
            context.startActivity(intent)
        }
        return intent
    }

    fun shouldAutoAccept(): Boolean {
        return autoAccept
    }

    /**
     * An uplift skips the invitation screen and the timer and sends Accept at once.
     */
    open fun handleUpliftInvite() {
        // Uplift invitations are accepted straight away
        accept()
    }

    /**
     * This clears the timer and the notification so that a destroyed meeting sends no Reject and
     * leaves no notification.
     */
    override fun destroy() {
        super.destroy()
        // Make sure we don't send any more messages for this Meeting
        handler?.removeCallbacks(invitationTimeout)
        // Make sure we don't show any notifications for this Meeting
        cancelNotification()
    }

    override fun toString(): String {
        // The display name is passed through LogHasher before it goes into the log text.
        return "<MeetingFromIm: " + this.hashCode() + " ID: " + id + " State: " + meetingState +
                " Display Name: " + LogHasher.logHasher(displayName) + " From: " + from + " Auto-Accept: " + autoAccept +
                " Call Uplift: " + isCallUplift + " Uplifted Call: " + upliftedCall + ">"
    }

    companion object {
        private val log = Logger(MeetingFromIm::class.java)
        private const val INVITE_TIMEOUT_MS = 300000
    }
}
