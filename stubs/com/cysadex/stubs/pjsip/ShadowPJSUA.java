// Stand-in for PJSUA's native library (libpjsua-wrap and the libraries it loads): a Robolectric shadow of PJSUA's native methods that plays the SIP registrar and the remote party.
package com.cysadex.stubs.pjsip;

import android.os.Handler;
import android.os.Looper;

import com.cysadex.pjsip.PJSUA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registration answers through PJSUA.on_registration_state with the configured status (200 by
 * default). An outgoing call goes CALLING then CONFIRMED (or DISCONNECTED with the configured
 * answer status); hangup, reject and transfer end a call with DISCONNECTED; hold reports the
 * media state. Callbacks are posted to the calling thread's looper, as native callbacks arrive
 * after the call that caused them. Call ids are 0 and 1, the two slots PJSUA keeps. The native
 * methods not shadowed here return 0, false or null, as Robolectric makes them.
 */
@Implements(value = PJSUA.class, isInAndroidSdk = false)
public class ShadowPJSUA {
    private static final int PJ_EINVAL = 70004;
    private static final int PJ_ETOOMANY = 70010;
    private static final int MAX_CALLS = 2;
    private static final int MEDIA_ACTIVE = 1;
    private static final int MEDIA_LOCAL_HOLD = 2;
    private static final int DIR_ENCODING_DECODING = 3;

    private static final class Call {
        final String sipCallId;
        final String remoteUri;
        int state;
        boolean held;
        boolean muted;

        Call(String sipCallId, String remoteUri, int state) {
            this.sipCallId = sipCallId;
            this.remoteUri = remoteUri;
            this.state = state;
        }
    }

    private static final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    /** The registrar's answer: 200 unless the system property pjsua.registerStatus gives another. */
    private static int registerStatus = Integer.getInteger("pjsua.registerStatus", 200);
    private static int answerStatus = 200;
    private static int sipCallCount;

    @RealObject
    private PJSUA realPJSUA;

    /** The status the registrar answers REGISTER with (200, or e.g. 401 or 503). */
    public static void setRegisterStatus(int status) {
        registerStatus = status;
    }

    /** The final status the remote party answers an outgoing call with (200 answers it). */
    public static void setAnswerStatus(int status) {
        answerStatus = status;
    }

    /** A remote party calls in; returns the call id, or -1 without PJSUA or when both call slots are taken. */
    public static int incomingCall(String remoteUri) {
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        int callId = pjsua != null ? freeCallId() : -1;
        if (callId >= 0) {
            Call call = new Call("stub-call-" + (++sipCallCount), remoteUri, 2);
            calls.put(callId, call);
            post(pjsua, () -> pjsua.on_incoming_call(callId, call.sipCallId, new String[0], null, null));
        }
        return callId;
    }

    /** The remote party hangs up. */
    public static void remoteHangup(int callId) {
        end(PJSUA.getInstanceOrNull(), callId, 200);
    }

    /** Also ends PJSUA's instance. Robolectric does not call this itself: call it after each test. */
    @Resetter
    public static void reset() {
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        if (pjsua != null) {
            pjsua.destroy();
        }
        calls.clear();
        registerStatus = Integer.getInteger("pjsua.registerStatus", 200);
        answerStatus = 200;
        sipCallCount = 0;
    }

    private static int freeCallId() {
        for (int id = 0; id < MAX_CALLS; id++) {
            if (!calls.containsKey(id)) {
                return id;
            }
        }
        return -1;
    }

    /** Runs the callback later on this thread's looper (or the main one), unless pjsua is gone by then. */
    private static void post(PJSUA pjsua, Runnable callback) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            if (pjsua != null && !pjsua.isDestroyed()) {
                callback.run();
            }
        });
    }

    private static void state(PJSUA pjsua, int callId, int state, int lastStatus) {
        Call call = calls.get(callId);
        call.state = state;
        post(pjsua, () -> pjsua.on_call_state(callId, call.sipCallId, state, lastStatus, 0, 0, false));
        if (state == 5) {
            post(pjsua, () -> pjsua.on_media_state(callId, MEDIA_ACTIVE, DIR_ENCODING_DECODING));
        }
    }

    private static int end(PJSUA pjsua, int callId, int lastStatus) {
        if (!calls.containsKey(callId)) {
            return PJ_EINVAL;
        }
        state(pjsua, callId, 6, lastStatus);
        calls.remove(callId);
        return 0;
    }

    // Life cycle and registration

    @Implementation
    protected int nativeDestroy() {
        calls.clear();
        return 0;
    }

    @Implementation
    protected int nativeRegister(boolean tryNetworkDiscovery) {
        int status = registerStatus;
        post(realPJSUA, () -> realPJSUA.on_registration_state(status, true, 0, status == 200 ? 3600 : -1));
        return 0;
    }

    @Implementation
    protected int nativeUnregister() {
        post(realPJSUA, () -> realPJSUA.on_registration_state(200, false, 0, 0));
        return 0;
    }

    // Calls

    @Implementation
    protected int nativeMakeCall(String destination, Object accObj, String[] sipCallId, int[] callId,
                                 boolean withVideo, boolean oir, String latitude, String locationTime) {
        int id = freeCallId();
        if (id < 0) {
            return PJ_ETOOMANY;
        }
        Call call = new Call("stub-call-" + (++sipCallCount), destination, 1);
        calls.put(id, call);
        callId[0] = id;
        sipCallId[0] = call.sipCallId;
        state(realPJSUA, id, 1, 0);
        if (answerStatus == 200) {
            state(realPJSUA, id, 5, 200);
        } else {
            end(realPJSUA, id, answerStatus);
        }
        return 0;
    }

    @Implementation
    protected int nativeAnswerCall(int callId, int code, Object accObj, boolean keepMediaOnAudioOnlyAnswer, boolean tirReq) {
        if (!calls.containsKey(callId)) {
            return PJ_EINVAL;
        }
        state(realPJSUA, callId, code < 200 ? 3 : 5, code);
        return 0;
    }

    @Implementation
    protected int nativeRejectCall(int callId, int code, boolean notifyPeerOfRejectedVAnswer, boolean tirReq) {
        return end(realPJSUA, callId, code);
    }

    @Implementation
    protected int nativeHangupCall(int callId) {
        return end(realPJSUA, callId, 200);
    }

    @Implementation
    protected int nativeAttendedCallTransfer(int callId, int destCallId) {
        end(realPJSUA, destCallId, 200);
        return end(realPJSUA, callId, 200);
    }

    @Implementation
    protected int nativeMergeCalls(int callId1, int callId2) {
        return calls.containsKey(callId1) && calls.containsKey(callId2) ? 0 : PJ_EINVAL;
    }

    @Implementation
    protected void nativeSetHold(int callId, boolean isHold) {
        Call call = calls.get(callId);
        if (call != null) {
            call.held = isHold;
            post(realPJSUA, () -> realPJSUA.on_media_state(callId, isHold ? MEDIA_LOCAL_HOLD : MEDIA_ACTIVE, DIR_ENCODING_DECODING));
        }
    }

    @Implementation
    protected boolean nativeIsHeld(int callId) {
        Call call = calls.get(callId);
        return call != null && call.held;
    }

    @Implementation
    protected int nativeSetMute(int callId, boolean isMute) {
        Call call = calls.get(callId);
        if (call == null) {
            return PJ_EINVAL;
        }
        call.muted = isMute;
        return 0;
    }

    @Implementation
    protected boolean nativeIsMute(int callId) {
        Call call = calls.get(callId);
        return call != null && call.muted;
    }

    @Implementation
    protected int nativeGetCallState(int callId) {
        Call call = calls.get(callId);
        return call != null ? call.state : 6;
    }

    @Implementation
    protected String nativeGetRemoteUri(int callId) {
        Call call = calls.get(callId);
        return call != null ? call.remoteUri : null;
    }
}
