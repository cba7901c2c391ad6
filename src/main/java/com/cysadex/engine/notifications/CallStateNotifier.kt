/*
 * Decides whether to show or cancel a single call-pull notification by combining several
 * independent state sources into one check. Broadcast receivers registered in init follow "no
 * calls in progress" signals and meeting state, while evaluate, softphoneCallStateChange and
 * registrationStateChange feed in call status, softphone call activity and registration. Each of
 * these paths ends in maybeShowNotification. That method shows the notification only when a call
 * status exists, PJSUA has no active call, the voicemail flag is off, no meeting is in progress or
 * connecting, the softphone is registered and no EAS mailbox error is triggered. clear cancels the
 * notification, resets the inputs and unregisters both receivers.
 */
package com.cysadex.engine.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.cysadex.call.CallStatus
import com.cysadex.call.RegistrationStateListener
import com.cysadex.calljump.frontend.CallPullActivity
import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA

import us.zoom.sdk.MeetingStatus

class CallStateNotifier(private val context: Context) {
    /**
     * The !! throws during construction if the service lookup returns null.
     */
    private val notificationManager: NotificationManager =
        ContextCompat.getSystemService(context, NotificationManager::class.java)!!
    private var callStatus: CallStatus? = null
    private var handler: Handler? = null
    private var handlerLongStop: Handler? = null
    /**
     * Set when a no-calls broadcast signals rejection and forced back to false by the long-stop
     * timer 10 seconds later.
     */
    private var callIsWithOurVoicemail = false
    private var inMeetingOrConnecting = false
    private var noCallBroadcastReceiver: MaxLocalBroadcastReceiver? = null
    private var meetingStateReceiver: MaxBroadcastReceiver? = null
    /**
     * Starts false, so nothing is shown until registrationStateChange reports ACTIVE.
     */
    private var softPhoneRegistered = false

    init {
        noCallBroadcastReceiver =
            object : MaxLocalBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.pjsip.NoCallsInProgress") {
                override fun onReceive(context: Context, intent: Intent) {
                    // Intents whose action differs from this receiver's own action are ignored.
                    if (action == intent.action) {
                        val remoteIsRejecting =
                            intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.pjsip.Rejecting", false)
                        log.i(
                            "Received no calls in progress " +
                                    "broadcast" + if (remoteIsRejecting) " signalling rejected" else "",
                        )
                        // A rejecting remote sets the voicemail flag, which keeps the notification
                        // hidden until the long-stop timer clears it.
                        if (remoteIsRejecting) {
                            setVoicemailIndicator()
                        }
                        maybeShowNotification()
                    }
                }
            }
        noCallBroadcastReceiver!!.register()

        meetingStateReceiver = object : MaxBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE") {
            override fun onReceive(context: Context, intent: Intent) {
                log.i("Received broadcast, action: ${intent.action}")
                if ("com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE" == intent.action) {
                    val status =
                        intent.getSerializableExtra("meeting state") as? MeetingStatus
                    log.i("Meeting status: $status")
                    // Any other status, null included, clears the flag and may let the
                    // notification reappear.
                    inMeetingOrConnecting = status == MeetingStatus.MEETING_STATUS_INMEETING ||
                            status == MeetingStatus.MEETING_STATUS_CONNECTING
                    maybeShowNotification()
                }
            }
        }
        meetingStateReceiver!!.register(context)
    }

    val id: NotificationID
        get() = NotificationID.CALL_STATE

    /**
     * Updates the call status from the given intent and re-evaluates the notification.
     */
    fun evaluate(intent: Intent) {
        log.d("Evaluate called")
        val parcelables = intent.getParcelableArrayExtra("com.cysadex.cp.Telkomsel_12501.CallStatus")
        // Replaces any earlier status, so if the parcel yields no active call the notification is
        // hidden.
        callStatus = CallStatus.fetchActiveCallFromParcel(parcelables)
        maybeShowNotification()
    }

    /**
     * Synchronized on this instance, so calls from receivers, handler callbacks and public methods
     * evaluate the shared flags one at a time.
     */
    @Synchronized
    private fun maybeShowNotification() {
        // Only an ErrorsMailbox entry counts, and a null or different triggered entry leaves
        // weHaveEasErrors false.
        val entry = ErrorsIntent.get().triggered() as? ErrorsIntent.ErrorsMailbox
        val weHaveEasErrors = entry != null && entry.isEasError
        if (callStatus == null || PJSUA.isActiveCall() || callIsWithOurVoicemail
            || inMeetingOrConnecting || !softPhoneRegistered || weHaveEasErrors
        ) {
            log.i(
                "Hide $id notification. No call state ${callStatus == null}, in call ${PJSUA.isActiveCall()}, " +
                        "in call with voicemail $callIsWithOurVoicemail, in meeting " +
                        "$inMeetingOrConnecting, not registered ${!softPhoneRegistered}, EAS errors $weHaveEasErrors",
            )
            // The enum ordinal is the same id that notify uses, so this removes the posted
            // notification. Cancelling when none is shown is harmless.
            notificationManager.cancel(id.ordinal)
        } else {
            log.i("Have single call state, show $id notification")
            showCallStateNotification(callStatus!!)
        }
    }

    private fun showCallStateNotification(callStatus: CallStatus) {
        val titleText = context.getString(R.string.dialer_call_jump)
        val appName = context.getString(R.string.BRAND_NAME)
        val intent = Intent(context, CallPullActivity::class.java)
        // Pass the call status on to the activity
        intent.putExtra("com.cysadex.cp.Telkomsel_12501.CallStatus", callStatus)
        intent.addFlags(0)

        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras,
        // so a tap opens CallPullActivity with the latest call status.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, "call_channel")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.notify_icon_call_to_pull)

        val notification = builder
            .setTicker(titleText)
            .setContentTitle(appName)
            .setContentText(titleText).build()
        notificationManager.notify(id.ordinal, notification)
    }

    fun softphoneCallStateChange(callState: Int) {
        log.d("Softphone call state change $callState")
        if (!PJSUA.isActiveCall()) {
            // Dropping any pending check before posting a new one means a burst of state changes
            // gives a single check 1000 ms after the last change.
            handler?.removeCallbacksAndMessages(null)
            // When not in a call, postpone the notification by a second
            log.d("Not in call, delay notification")
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one.
            handler = Handler()
            handler!!.postDelayed({ maybeShowNotification() }, 1000L)
        } else {
            maybeShowNotification()
        }
    }

    fun registrationStateChange(registrationState: RegistrationStateListener.RegistrationState) {
        log.d("Registration state change, now $registrationState")
        // Any state other than ACTIVE counts as unregistered and hides the notification.
        softPhoneRegistered = registrationState == RegistrationStateListener.RegistrationState.ACTIVE
        maybeShowNotification()
    }

    fun clear() {
        notificationManager.cancel(id.ordinal)
        softPhoneRegistered = false
        callStatus = null
        // Discards a pending delayed check so it cannot show the notification again after clear.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        noCallBroadcastReceiver?.unregister()
        noCallBroadcastReceiver = null
        meetingStateReceiver?.unregister(context)
        meetingStateReceiver = null
    }

    private fun setVoicemailIndicator() {
        callIsWithOurVoicemail = true
        // A long stop timer clears the voicemail indicator after 10 seconds
        if (handlerLongStop == null) {
            log.i("Starting longstop timer")
            handlerLongStop = Handler()
            handlerLongStop!!.postDelayed({
                log.i("Longstop timer fired")
                handlerLongStop = null
                clearVoicemailIndicator()
            }, 10000L)
        }
    }

    /**
     * Only the timer callback calls this, and it has already set handlerLongStop to null, so the
     * else branch is the one that runs there.
     */
    private fun clearVoicemailIndicator() {
        if (handlerLongStop != null) {
            log.i("Clearing connected to voicemail flag and cancelling longstop timer")
            handlerLongStop!!.removeCallbacksAndMessages(null)
            handlerLongStop = null
        } else {
            log.i("Clearing connected to voicemail flag")
        }
        callIsWithOurVoicemail = false
    }

    companion object {
        private val log = Logger(CallStateNotifier::class.java)
    }
}
