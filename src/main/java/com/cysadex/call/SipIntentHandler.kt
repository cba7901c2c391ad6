/*
 * Routes each intent handled on the engine's SIP looper to the matching SipManager method, chosen
 * by the intent's action string. Before dispatch it makes sure a SipManager exists: if the engine
 * context has none, one is created only for the logged-in action or when the SIP store already
 * holds a username, and otherwise the intent is dropped with a warning. Some actions share a
 * handler: the user-present broadcast and the kick-register action both call onUserPresent, and
 * the SMS capability toggle and the default SMS package change both reconfigure and then request
 * registration. Any action not listed in the when is ignored.
 */
package com.cysadex.call

import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Telephony

import com.cysadex.common.IntentHandler
import com.cysadex.engine.EngineContext
import com.cysadex.log.Logger
import com.cysadex.pps.SipStore

import org.koin.core.KoinComponent
import org.koin.core.inject

class SipIntentHandler(private val context: EngineContext) : IntentHandler(context.sipLooper), KoinComponent {

    private val sipStore: SipStore by inject()

    override fun onHandleIntent(intent: Intent, startId: Int) {

        val action = intent.action
        log.i("Intent with action $action")

        // A local var, so that a manager created just below can serve this same intent.
        var sipManager = context.sipManager
        if (sipManager == null) {
            log.i("onHandleIntent: when no SipManager: $intent")
            // Creation is allowed for the logged-in action itself, which is how the login reaches
            // onCommPortalLogin, or when a username is already stored. Any other action arriving
            // with no manager and no stored username gets no manager and is discarded at the next
            // check.
            if ("com.cysadex.cp.Telkomsel_12501.call.action.LOGGED_IN" == action || sipStore.cpUsername != null) {
                log.i("Create a new SipManager")
                sipManager = context.createSipManager()
            }
        }
        if (sipManager == null) {
            log.w("Throw away intent with action $action since no SipManager")
            return
        }

        // The when has no else branch, so an unknown action is silently ignored after the manager
        // check.
        when (action) {
            "com.cysadex.cp.Telkomsel_12501.pjsip.action.INCOMING_CALL" -> sipManager.onIncomingCall(intent)
            "com.cysadex.cp.Telkomsel_12501.call.action.CALL" -> sipManager.makeCall(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.HANGUP" -> sipManager.onHangup(intent)
            "com.cysadex.cp.Telkomsel_12501.call.action.REJECT" -> sipManager.onReject(intent)
            "com.cysadex.cp.Telkomsel_12501.call.action.HANGUP_ALL_CALLS" -> sipManager.onHangupAllCalls()

            "com.cysadex.cp.Telkomsel_12501.call.action.FOREGROUND_CALL" -> sipManager.onForegroundCall(intent)
            "com.cysadex.cp.Telkomsel_12501.call.action.BACKGROUND_CALL" -> sipManager.onBackgroundCall(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.SWITCH_CALL" -> sipManager.onSwitchToCall(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.CALL_HOLD" -> sipManager.onCallHold(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.CONTINUE_POSTDIAL" -> sipManager.onContinuePostDial(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.MUTE" -> sipManager.onMute(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.ANSWER_CALL" -> {
                log.logUserClickedNotification(intent)
                sipManager.onAnswerCall(intent)
            }

            "com.cysadex.cp.Telkomsel_12501.call.action.RETURN_TO_CALL" -> {
                log.logUserClickedNotification(intent)
                sipManager.onReturnToCall(intent)
            }

            "com.cysadex.cp.Telkomsel_12501.call.action.REGISTER" -> {
                log.i("Intent to Register")
                // RegistrationTimer fills this extra to tell an immediate retry from the alarm
                // callback or the delayed start command. It may be absent, so it is logged only
                // when present.
                val registrationLog = intent.getStringExtra("registration_log")
                if (registrationLog != null) {
                    log.i("Register due to: $registrationLog")
                }
                sipManager.onRegisterRequest(0)
            }

            "com.cysadex.cp.Telkomsel_12501.call.action.UNREGISTER" -> sipManager.onUnregisterRequest(false)

            "com.cysadex.cp.Telkomsel_12501.call.action.UNREGISTER_AND_CLEAR_PPS_DATA" -> sipManager.onUnregisterRequest(true)

            "com.cysadex.cp.Telkomsel_12501.call.action.USER_NOT_PRESENT" -> sipManager.onUserNotPresent()

            // The system unlock broadcast and the kick-register action below are handled the same
            // way.
            Intent.ACTION_USER_PRESENT -> sipManager.onUserPresent()

            "com.cysadex.cp.Telkomsel_12501.call.action.RESOLVE_CALLS" -> sipManager.onResolveCalls(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.KICK_REGISTER" -> sipManager.onUserPresent()

            "com.cysadex.cp.Telkomsel_12501.AccRemoved" -> sipManager.onAccountRemoved(intent)

            // Reconfigure and register again when the SMS capability changes
            "com.cysadex.cp.Telkomsel_12501.TOGGLE_SMS_SIP_CAPABILITY" -> {
                // configure runs before the registration request so that the new registration uses
                // the updated SMS setting; the same pair of calls handles the default SMS package
                // change further down.
                sipManager.configure()
                sipManager.onRegisterRequest(0)
            }
            "com.cysadex.cp.Telkomsel_12501.call.action.LOGGED_IN" -> sipManager.onCommPortalLogin(intent)

            "com.cysadex.cp.Telkomsel_12501.pjsip.action.TRANS_FAIL" -> sipManager.onTransportFailed()

            "com.cysadex.cp.Telkomsel_12501.call.action.MERGE_CALLS" -> sipManager.onMergeCalls(intent)

            "com.cysadex.cp.Telkomsel_12501.call.action.GET_PPS_CONFIG" -> {
                log.i("Intent to get PPS config")
                sipManager.onGetPPSConfig()
            }

            "com.cysadex.cp.Telkomsel_12501.call.action.ATTENDED_CALL_TRANSFER" -> sipManager.onAttendedCallTransfer(intent)

            "com.cysadex.cp.Telkomsel_12501.pjsip.action.MEDIA_STATE" -> sipManager.onMediaState(intent)

            "com.cysadex.cp.Telkomsel_12501.pjsip.action.REG_STATE" -> sipManager.onRegState(intent)

            "com.cysadex.cp.Telkomsel_12501.pjsip.action.TRANS_CONNECTED" -> sipManager.onTransportConnected(intent)

            "com.cysadex.cp.Telkomsel_12501.pjsip.action.CALL_STATE" -> sipManager.onCallState(intent)

            Intent.ACTION_MEDIA_BUTTON -> sipManager.onMediaButton(intent)

            ConnectivityManager.CONNECTIVITY_ACTION -> sipManager.onConnectivityChange()

            // A change of the default SMS app gets the same reconfigure-then-register steps as the
            // SMS capability toggle.
            Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED -> {
                sipManager.configure()
                sipManager.onRegisterRequest(0)
            }

        }
    }

    companion object {
        private val log = Logger(SipIntentHandler::class.java)
    }
}
