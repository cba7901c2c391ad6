/*
 * Receives meeting intents on the engine's meeting looper and dispatches each one by its action
 * string to the engine's meeting processor. If no processor exists, the handler sends
 * FAILURE_NO_PROCESSOR to the "receiver" ResultReceiver extra, whatever the action. Join-new and
 * end-current actions get a HandlerResultReceiver, which relays the processor's outcome once to
 * that same receiver, tagged with the action.
 */
package com.cysadex.meeting

import android.content.Intent
import android.os.ResultReceiver

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.IntentHandler
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger

class MeetingIntentHandler(private val context: EngineContext)
    : IntentHandler(context.meetingLooper) {

    companion object {
        private val log = Logger(MeetingIntentHandler::class.java)
    }

    /**
     * The processor is checked before the action, so an unknown action with no processor still
     * reports failure rather than being logged as unexpected.
     */
    override fun onHandleIntent(intent: Intent, startId: Int) {
        val action = intent.action
        val processor = context.meetingProcessor
        log.i("onHandleIntent with action $action and processor $processor")
        if (processor == null) {
            val resultReceiverExtra = intent.getParcelableExtra<ResultReceiver>("receiver")
            log.w("No processor to handle request - pass failure to $resultReceiverExtra")
            // The result code is the enum ordinal, so reordering MeetingHandler.Result changes the
            // codes callers see. If the intent carried no receiver, nothing is sent.
            resultReceiverExtra?.send(MeetingHandler.Result.FAILURE_NO_PROCESSOR.ordinal, null)
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_NEW_MEETING" == action) {
            AnalyticsAgent.logEvent("User Joined Meeting", "From", "Meeting ID")
            // Missing string extras come through as null and are passed on unchecked.
            processor.joinMeetingFromUrl(intent.getStringExtra("meeting id"),
                intent.getStringExtra("participant name"),
                HandlerResultReceiver(intent, action))
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_EXISTING_MEETING" == action) {
            processor.joinExistingMeeting(intent.getStringExtra("meeting id"))
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.REJECT_MEETING" == action) {
            processor.rejectMeeting(intent.getStringExtra("meeting id"))
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.RETURN_TO_MEETING" == action) {
            processor.returnToMeeting()
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.END_CURRENT_MEETING" == action) {
            processor.endCurrentMeeting(HandlerResultReceiver(intent, action))
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.BROADCAST_CURRENT_VALUES" == action) {
            processor.broadcastMeetingValues(intent.getStringExtra("meeting id"))
        } else if ("com.cysadex.cp.Telkomsel_12501.meeting.action.CANCEL_MEETING" == action) {
            processor.cancelMeeting(intent.getStringExtra("meeting id"))
        } else {
            // Unrecognised actions are only logged, and any caller receiver gets no reply.
            log.w("Unexpected meeting action: $action")
        }
    }

    /**
     * Result receiver to relay the result back to the caller, after it has gone through the
     * MeetingHandler and MeetingProcessor responsible for executing the required Intent. We also
     * set the action in the bundle so that we can identify the correct Intent from the result.
     */
    private class HandlerResultReceiver(private val intent: Intent, private val action: String) :
        MeetingHandler {

        /**
         * Marks that a result was already relayed, so only the first call reaches the caller. It
         * is read and written only inside the synchronized block.
         */
        private var called: Boolean = false

        /**
         * Repeated calls are ignored. The flag is set even when there is no receiver, so a
         * receiver cannot be served later.
         */
        override fun call(result: MeetingHandler.Result) {
            synchronized(this) {
                if (!called) {
                    val resultReceiver = intent.getParcelableExtra<ResultReceiver>("receiver")
                    if (resultReceiver != null) {
                        // Extras must exist here because the receiver was just read from them.
                        val extras = intent.extras!!
                        // The action is added so the caller can match the result to the request
                        // that produced it.
                        extras.putString("action copy", action)
                        resultReceiver.send(result.ordinal, extras)
                    }
                    called = true
                }
            }
        }
    }
}
