package com.cysadex.pjsip;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.AudioProcessingUtils;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.SIPURIParser;
import com.cysadex.call.TrackedCall;
import com.cysadex.call.VoiceFileAssets;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Intents;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.RecentUsage;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.Utils;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.log.MemoryLogger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.koin.java.KoinJavaComponent.get;

/**
 * A facade for PJSUA.
 *
 * This class is used as a single point to access the native pjsip interface.
 * Effectively a Java mirror of the API interface exposed by pjsua_lib.h from
 * the PJSIP project, with some additional helper methods.
 */
public class PJSUA {
    private final EngineContext context;

    /**
     * Cleared by destroy(); getInstance then creates a new instance.
     */
    private static PJSUA sInstance;

    private static final Logger log = new Logger(PJSUA.class);

    private final PowerManager.WakeLock mWakeLock;

    private static final String WAKE_LOCK_TAG = PJSUA.class.getSimpleName();

    private final CallManagerInterface mCallManager;

    private static final int MAX_CALLS = 2;
    /**
     * One slot per call id, so every callId passed to on_call_state and getCallConnectTime must be
     * 0 or 1; any other value throws ArrayIndexOutOfBoundsException. A slot with no reported call
     * state holds 0.
     */
    private final long[] mCallConnectTime = new long[MAX_CALLS];
    private long mLastRegisterCallTime;
    private final RTPLogger mAudioRtpLogger;
    private final RTPLogger mVideoRtpLogger;
    private String mCellularInfo;
    private long mCellularInfoUpdated;
    /**
     * Once true, the native wrappers return 0, false or null (6 from getCallState) without
     * entering native code. Volatile, as the wrappers read it without a lock.
     */
    private volatile boolean mDestroyed;
    // Sentinel value meaning no call is being transferred
    private int mTransferringCall = -559035887;
    /**
     * Set by setPPSData; transferCall and on_incoming_call need it non-null.
     */
    private PPSData ppsData;

    // Used to play the "please hold" prompt when an outgoing transfer is taking
    // place
    private final VoiceFileAssets mVoiceFiles;

    private static Boolean sInitializationSuccess;

    private static final String TRUSTED_CA_FILE = "cacerts.pem";

    private final BrandingUtils brandingUtils = get(BrandingUtils.class);

    // Load the native libraries; MetaQR is optional
    static {
        // The first library that fails to load stops the rest from loading and marks
        // initialisation as failed.
        try {
            System.loadLibrary("stlport_shared");
            System.loadLibrary("webrtc_audio_preprocessing");
            System.loadLibrary("crypto");
            System.loadLibrary("ssl");
            System.loadLibrary("h264dec");
            System.loadLibrary("yuv");
            try {
                // A missing MetaQR library is logged and ignored; only the other libraries decide
                // sInitializationSuccess.
                System.loadLibrary("MetaQR");
            } catch (UnsatisfiedLinkError e) {
                log.e("Failed to load MetaQR native library, proceeding regardless");
            }
            System.loadLibrary("pjsua-wrap");
            log.d("Successfully loaded libraries for PJSUA");
            sInitializationSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            log.e("Unable to load libraries - possibly unsupported chipset: ", e.getMessage());
            sInitializationSuccess = false;
        }
    }

    private PJSUA(EngineContext context) {
        this.context = context;

        AudioDriver.setContext(this.context);

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);

        mAudioRtpLogger = context.getRTPLogger(RTPLogger.Type.Audio);
        mVideoRtpLogger = context.getRTPLogger(RTPLogger.Type.Video);


        File filesDir = context.getFilesDir();
        // The lib directory beside the app's files directory, passed to native code as libdir.
        File libDir = new File(filesDir, "../lib/");

        mDestroyed = false;

        mVoiceFiles = new VoiceFileAssets(context);

        mCallManager = context.getCallManager();

        // The positional numbers and flag map to keepAliveTimer, keepAliveTimerTimeout,
        // retryTimer, rtpTimeout and videoEnabled. This runs while getInstance holds the class
        // lock, so native init happens once per instance.
        nativeInit(getSIPUserAgent(),
                libDir.getAbsolutePath(),
                this.brandingUtils.isCallWaitingAllowed(),
                AudioProcessingUtils.useSLESAudio(),
                AudioProcessingUtils.getDesiredOutputFramesPerBuffer(context),
                AudioProcessingUtils.getDesiredSampleRate(context),
                /* keep alive */ 60,
                /* keep alive timeout */ 60,
                200, 2500,
                true);
    }

    /**
     * Get an instance of the PJSUA object, creating and initialising PJSIP
     * if there is no current instance.
     *
     * @return A singleton instance of PJSUA.
     */
    public static synchronized PJSUA getInstance(EngineContext context) {
        // destroy() clears sInstance, so the next call after it builds and initialises a fresh
        // native stack.
        if (sInstance == null) {
            sInstance = new PJSUA(context);
        }
        return sInstance;
    }

    public static boolean isActiveCall() {
        boolean isActiveCall = isActiveCallSilent();
        log.i("Is active call: ", isActiveCall);
        return isActiveCall;
    }

    public static boolean isActiveCallSilent() {
        // This method should never call getInstance() because that would
        // create and initialise the native stack. It needs to be safe to call
        // from the UI side of the application.
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        if (pjsua != null) {
            if (pjsua.isActiveCallInternal()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the existing instance of PJSUA object.
     *
     * @return A singleton instance of PJSUA, or null if getInstance()
     *         hasn't already been called or if the destroy() method has been
     *         explicitly called.
     */
    public static synchronized PJSUA getInstanceOrNull() {
        return sInstance != null && !sInstance.mDestroyed ? sInstance : null;
    }

    /**
     * Destroys and cleans up the native resources associated with the PJSUA
     * library.
     *
     * It is not possible to access the methods of the PJSUA object after
     * calling destroy().
     */
    public int destroy() {
        log.i("Destroying PJSUA");
        synchronized (PJSUA.class) {
            // The flag and singleton are cleared before native teardown starts, under the lock
            // getInstance and getInstanceOrNull take, so neither returns this object by then.
            mDestroyed = true;
            sInstance = null;
        }

        return nativeDestroy();
    }

    /**
     * Returns true if this object has been destroyed, i.e. the destroy()
     * method has been called.
     */
    public synchronized boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * Configures PJSUA with the system settings.
     *
     * This must be done after getInstance() but before calling register().
     */
    public synchronized int configure() {
        int result = 0;
        // After destroy or without valid PPS data nothing is configured and 0 is returned.
        if (!mDestroyed && haveValidPPSData()) {
            String caFileLocation = getTrustedCaFilePath();

            String musicOnHoldLocation = "";

            result = nativeConfigure(caFileLocation,
                                     musicOnHoldLocation,
                                     Utils.getClientId(context));
        }
        return result;
    }

    private String getTrustedCaFilePath() {
        // The asset is copied only when no private copy exists, so later calls reuse the existing
        // file.
        if (!context.getFileStreamPath(TRUSTED_CA_FILE).exists()) {
            try {
                InputStream caFileInputStream =
                        context.getAssets().open(TRUSTED_CA_FILE);

                try (OutputStream caFileOutputStream = context.openFileOutput(TRUSTED_CA_FILE, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[8196]; // Generous buffer size to ensure the CA file is read in a small number of read calls.
                    for (int count; (count = caFileInputStream.read(buffer)) != -1; ) {
                        caFileOutputStream.write(buffer, 0, count);
                    }
                } finally {
                    // The input stream is opened outside the try-with-resources, so it has to be
                    // closed here.
                    caFileInputStream.close();
                }
            } catch (IOException e) {
                log.exception("Failed to copy out trusted CA info", e);
            }
        }
        // Null when the copy failed and no file exists.
        return context.getFileStreamPath(TRUSTED_CA_FILE).exists() ?
                context.getFileStreamPath(TRUSTED_CA_FILE).getAbsolutePath() : null;
    }

    /**
     * Registers with the server.
     */
    public int register(boolean tryNetworkDiscovery) {
        updateNetworkInfo();
        // Recorded on every call, even when registration is skipped because the stack is destroyed
        // or PPS data is missing. elapsedRealtime keeps counting through deep sleep and ignores
        // wall-clock changes.
        mLastRegisterCallTime = SystemClock.elapsedRealtime();
        // A skipped attempt also returns 0.
        return !mDestroyed && haveValidPPSData() ? nativeRegister(tryNetworkDiscovery) : 0;
    }

    public long msSinceLastRegisterCall() {
        // Before the first register() the stored time is 0, so this returns the time since boot.
        return SystemClock.elapsedRealtime() - mLastRegisterCallTime;
    }

    /**
     * Suspends the register loop attempt.
     */
    public int stopRegistering() {
        return !mDestroyed ? nativeStopRegistering() : 0;
    }

    /**
     * Unregister from the server.
     */
    public int unregister() {
        return !mDestroyed ? nativeUnregister() : 0;
    }

    /**
     * Pause midcall keep alive without deregistering
     */
    public int enableMidcallKeepAlive(boolean enable) {
        return !mDestroyed ? nativeEnableMidcallKeepAlive(enable) : 0;
    }
    /**
     * Returns the PJSIP user agent string
     */
    public static String getSIPUserAgent() {
        BrandingUtils brandingUtils = get(BrandingUtils.class);

        String ua = "";
        if (brandingUtils.isVoWiFiOnlyClient()) {
            ua += "Rhino Client Android ";
        } else {
            ua += "Accession Android ";
        }
        ua += brandingUtils.getVersion();

        String ua_suffix = brandingUtils.getSipUserAgentSuffix();
        // An empty suffix adds nothing, so there is no trailing space. Example: version "1.2.3"
        // and suffix "beta" end the string with "1.2.3 beta".
        if (!Strings.isEmpty(ua_suffix)) {
            ua += " " + ua_suffix;
        }

        return ua;
    }

    /**
     * Make an outgoing call to the destination specified.
     *
     * @param destination
     * @param callId, an int array used to return the new call's id.
     * @param sipCallId, a string array used to return the new call's sip call id.
     * @return 0 on success, error otherwise.
     */
    public int makeCall(String destination, Object acc, int[] callId, String[] sipCallId, Location location) {
        int result = 0;
        boolean withVideo = false;

        if (!mDestroyed) {
            updateNetworkInfo();

            String latitude = null;
            String locationTime = null;

            if (location != null) {
                // %s on a double uses Double.toString, which always writes a dot as the decimal
                // separator, so the result looks like "51.5 -0.125" in any locale: latitude, one
                // space, then longitude.
                latitude = String.format("%s %s", location.getLatitude(), location.getLongitude());

                Date nativeDate = new Date(location.getTime());
                // Locale.US keeps the digits ASCII whatever the device locale is. The time is
                // written in the device's default time zone with a numeric offset and no colon,
                // such as +0700.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                locationTime = dateFormat.format(nativeDate);
            }

            // callId and sipCallId are out-parameters and need at least one element each.
            // withVideo is always false here.
            result = nativeMakeCall(destination,
                                    acc,
                                    sipCallId,
                                    callId,
                                    withVideo,
                                    Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.OirEnabled", false),
                                    latitude,
                                    locationTime);

            if (result == 0) { // if makeCall succeeded
                // The SIP call id is stored only when the native call returned 0; on any other
                // result sipCallId[0] is not read.
                storeSipCallId(sipCallId[0]);
            }
        }
        return result;
    }

    public int sendIm(byte[] content, String tel, String domain, String contentType, String prefix) {
        int result = 0;
        if (!mDestroyed) {
            // The native destination is "domain/tel", e.g. "example.com/1234".
            result = nativeSendIm(content, domain + "/" + tel, contentType, prefix);
        }
        return result;
    }

    public static class PjsTonegen {
        public static final int PJS_TONEGEN_TONE_RINGBACK = 1;

        private final int mCountryCode;

        private final long mPort;
        private final long mSlot;

        private boolean mTonePlaying;
        private boolean mActive;

        private PjsTonegen(int countryCode, long port, long slot) {
            mCountryCode = countryCode;
            mPort = port;
            mSlot = slot;

            mTonePlaying = false;
            mActive = true;
        }

        public static PjsTonegen createPjsTonegen(int countryCode) {
            long[] port = new long[1];
            long[] slot = new long[1];

            // port and slot are one-element out-arrays filled by the native side.
            boolean success = nativePjsTonegenCreate(port, slot);

            log.v("Created native tonegen: ", success, " port ", port[0], " slot ", slot[0]);
            // Returns null when the native tonegen could not be created, so callers must check the
            // result.
            if (success) {
                return new PjsTonegen(countryCode, port[0], slot[0]);
            } else {
                log.e("Failed to create native Tonegen object: ", success);
                return null;
            }
        }

        public void startTone(int toneType) {
            nativePjsTonegenStartTone(mCountryCode, mPort, mSlot, toneType);
            mTonePlaying = true;
        }

        public void stopTone() {
            log.v("Stop playing tone (already playing? : ", mTonePlaying, ")");

            // Native stop runs only after startTone, so stopping an idle generator does nothing.
            if (mTonePlaying) {
                nativePjsTonegenStopTone(mPort, mSlot);
                mTonePlaying = false;
            }
        }

        public void destroy() {
            stopTone();

            nativePjsTonegenDealloc(mSlot);
            // Cleared so finalize does not free the slot a second time.
            mActive = false;
        }

        @Override
        protected void finalize() throws Throwable {
            // A generator dropped without destroy() still has its native slot freed when it is
            // collected.
            if (mActive) {
                nativePjsTonegenDealloc(mSlot);
            }

            super.finalize();
        }

    }

    /**
     * Attempt to transfer the specific ongoing call to the specified target
     * extension.
     *
     * @param destination
     * @return 0 on success, error otherwise.
     */
    public int transferCall(int callId, String destination) {
        String fullDestination = "sip:" + destination + "@" + ppsData.domain;
        log.i("transferCall to ", fullDestination);
        int result = 0;

        String[] wavPath = null;
        // The please-hold prompt is played only when the call is not muted; a muted call is
        // transferred with no prompt.
        if (!isMute(callId)) {
            wavPath = mVoiceFiles.extractFiles(new int[] { R.raw.please_hold }, true);

            // An empty result becomes null, so the native side gets either a path list or nothing.
            if (wavPath.length == 0) {
                wavPath = null;
            }
        }

        // From here isTransferringCall(callId) is true until clearTransferringState is called with
        // the same id.
        mTransferringCall = callId;

        if (!mDestroyed) {
            result = nativeTransferCall(callId, fullDestination, wavPath);
        }
        return result;
    }

    public int attendedCallTransfer(int srcCallId, int destCallId) {
        return !mDestroyed ? nativeAttendedCallTransfer(srcCallId, destCallId) : 0;
    }

    public int mergeCalls(int callId1, int callId2) {
        return !mDestroyed ? nativeMergeCalls(callId1, callId2) : 0;
    }

    public int unmergeCall(int callId) {
        return !mDestroyed ? nativeUnmergeCall(callId) : 0;
    }

    public boolean isTransferringCall(int callId) {
        return mTransferringCall == callId;
    }

    public void clearTransferringState(int callId) {
        if (mTransferringCall == callId) {
            // Must stay equal to the field's initial value. A clear for a different call id leaves
            // the current transfer marked.
            mTransferringCall = -559035887;
        }
    }

    /**
     * Answers a call with 200 OK
     *
     * @param incomingCallId
     */
    public int answerCall(int incomingCallId, Object acc) {
        return answerCallWrapper(incomingCallId, 200, acc);
    }

    /**
     * Answers a call with code specified
     *
     */
    public int answerCallWrapper(int incomingCallId, int code, Object acc) {
        // false is passed as keepMediaOnAudioOnlyAnswer. The TIR flag comes from the stored
        // setting and defaults to false.
        return !mDestroyed ? nativeAnswerCall(
          incomingCallId,
          code,
          acc,
          false,
          Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.TirEnabled", false)) : 0;
    }

    public void setCallVideoEnabled(int incomingCallId, boolean isVideoCall) {
        if (!mDestroyed) nativeSetCallVideoEnabled(incomingCallId, isVideoCall);
    }

    /**
     * Reject call
     *
     * @param incomingCallId
     */
    public int rejectCallAsBusy(int incomingCallId) {
        // 486 is the SIP Busy Here response.
        return rejectCallWithRspCode(incomingCallId, 486);
    }

    public int rejectCallNotAcceptable(int pendingCallId) {
        // 488 is the SIP Not Acceptable Here response.
        return rejectCallWithRspCode(pendingCallId, 488);
    }

    public int rejectCallNotBusy(int incomingCallId) {
        // 603 Decline when PPS data asks for it, otherwise 486 Busy Here; with no PPS data it is
        // always 486.
        int rspCode = declineOnReject() ? 603 : 486;
        return rejectCallWithRspCode(incomingCallId, rspCode);
    }

    private int rejectCallWithRspCode(int incomingCallId, int code) {
        // false is passed as notifyPeerOfRejectedVAnswer; the TIR flag defaults to false as in
        // answerCallWrapper.
        return !mDestroyed
          ? nativeRejectCall(incomingCallId,
          code,
          false,
          Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.TirEnabled", false))
          : 0;
    }

    /**
     * Hangs up call
     *
     * @param callId
     */
    public int hangupCall(int callId) {
        // 100 is the LOCAL_HANGUP value in callStateToString. This broadcast, with stats gathered
        // before the native hangup, goes out even when the stack is destroyed.
        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.CALL_STATE")
       .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", callId)
       .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_STATE", Intents.CALL_STATE_LOCAL_HANGUP);

        addCallStats(broadcast, callId);
        context.getService().receiveIntent(broadcast);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        return !mDestroyed ? nativeHangupCall(callId) : 0;
    }

    /**
     * Gets the URI the call is with
     *
     * @param callId
     */
    public String getRemoteUri(int callId) {
        return !mDestroyed ? nativeGetRemoteUri(callId) : null;
    }

    /**
     * Gets the extra ID info (From / Diversion header)
     *
     * @param callId
     */
    private String getExtraIdInfo(int callId, boolean incoming) {
        log.d("Attempt to get extra call info.");
        String value = null;

        if (!mDestroyed) {
            // The extra identity can be either a number or a
            // string, so we pass it directly to the UI for
            // displaying.
            value = nativeGetExtraIdInfo(callId);

            if (value != null && value.length() != 0) {
                // True only when every character is a digit, a space or one of + * # , ; ( ) -,
                // e.g. "*123#" or "+1 (234) 567-890". Only such values are reformatted as phone
                // numbers; anything containing a letter is shown as received.
                boolean isNumeric = !value.matches(".*[^0-9+*#,; ()-].*");

                if (isNumeric) {
                    value = get(PhoneNumbers.class).formatNumberToDisplay(value);
                }

                value =
                  context.getString(incoming
                                      ? R.string.extra_identity_prefix_incoming
                                      : R.string.extra_identity_prefix, value);
            } else {
                // With no extra identity, text is shown only when the native side reports it
                // withheld; otherwise the result is null.
                if (nativeIsIdInfoWithheld(callId)) {
                    value =
                      context
                        .getText(incoming
                                   ? R.string.extra_identity_info_withheld_incoming
                                   : R.string.extra_identity_info_withheld)
                        .toString();
                }
            }
        }
        return value;
    }

    /**
     * Gets the telephone number that the call is with.
     *
     * @return the telephone number that the remote party holding the PJSUA call
     *         is using
     */
    public String getRemoteNumber(int callId) {
        String remoteUri = getRemoteUri(callId);
        String number = null;

        // Null when the stack is destroyed or the call has no remote URI.
        if (remoteUri != null) {
            SIPURIParser parser = new SIPURIParser(context, remoteUri);
            number = parser.getNumber();
        }

        return number;
    }

    /**
     * Sends a DTMF digit to the other party.
     */
    public int sendDTMF(int callId, String digit) {
        if (!mDestroyed) {
            nativeSendDtmfRfc2833(callId, digit);
        }

        // The native result is ignored, so this always returns 0.
        return 0;
    }

    public void on_registration_state(int state, boolean isRegistration, int proxy_index, int expires) {
        log.i("on_registration_state ", state, " proxy index ", proxy_index, " expiration ", expires);
        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.REG_STATE")
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.REG_STATE", state)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.IS_REG", isRegistration)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.PROXY_INDEX", proxy_index)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.REG_EXPIRES", expires);

        context.getService().receiveIntent(broadcast);

        if (brandingUtils.useOtpLogin()) {
            // Sent only when OTP login is in use; "code" carries the raw registration state.
            Intent otpRegStateChangeIntent =
                    new Intent("otp_reg_state_change");
            otpRegStateChangeIntent.putExtra("code", state);
            log.i("Sending otp reg state broadcast with code: ", state);
            LocalBroadcastManager.getInstance(context).sendBroadcast(otpRegStateChangeIntent);
        }
    }

    public void on_incoming_call(int callId, String sipCallId, String[] alert_info, String diversionHeader, String firstDiversionHeader) {
        log.i("on_incoming_call ", callId);
        String diversion = null;

        // Copy the diversion header into `diversion` according to which Diversion header display setting has
        // been selected.
        PPSData.RedirectionToDisplay redirectionDisplaySetting = ppsData.redirectionToDisplay;
        // Any other setting, including null, shows no diversion. ppsData must be non-null when an
        // incoming call arrives.
        if (redirectionDisplaySetting == PPSData.RedirectionToDisplay.LATEST) {
            log.d("Display latest diversion information");
            diversion = diversionHeader;
        } else if (redirectionDisplaySetting == PPSData.RedirectionToDisplay.FIRST) {
            log.d("Display first (oldest) diversion information");
            diversion = firstDiversionHeader;
        } else {
            diversion = null;
        }

        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.INCOMING_CALL")
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.ALERT_INFO", alert_info)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.DIVERSION", diversion)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", callId)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.SIP_CALL_ID", sipCallId);

        context.getService().receiveIntent(broadcast);
        storeSipCallId(sipCallId);
    }

    public void on_incoming_im(byte[] body, String tel, String contact_code_value) {
        // body must be non-null, since its length is read for the log.
        log.i("on_incoming_im: ", body.length, " bytes from ", tel);

        Intent intent = new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.im.action.INCOMING_SIP_SMS")
                .putExtra("sms message", body)
                .putExtra("sms response target", tel)
                .putExtra("sms in reply to", contact_code_value);

        context.startService(intent);
    }

    public void on_im_status(String obj_name, int code, String reason) {
        // ids[0] and ids[1] are the first two "/"-separated fields, e.g. "x/42" gives sender x and
        // message id 42. obj_name must contain a "/", or ids[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] ids = obj_name.split("/");
        Intent intent = new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.im.action.ON_SIP_RESPONSE")
                .putExtra("sms from", ids[0])
                .putExtra("message id", ids[1])
                .putExtra("sms status code", code)
                .putExtra("sms status reason", reason);

        context.startService(intent);
    }

    private void addCallStats(Intent intent, int callId) {
        CallMediaStats callStats = new CallMediaStats();

        if (getCallStats(callId, callStats) == 0) {
            // Stats are attached only when getCallStats returns 0; otherwise the intent carries no
            // stats extra.
            intent.putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_STATS", callStats);
        }
    }

    public void storeSipCallId(String sipCallId) {
        if (sipCallId != null) {
            log.i("Storing Sip Call ID ", sipCallId);
            Constants.putString("SipCallID", sipCallId);
        }
    }

    public void record_mos_scores(String sipCallId, float rxScore, float txScore) {
        // Example: RX 4.2 and TX 3.9 give "<short id> RX: 4.2 TX: 3.9".
        String mosScore = RecentUsage.shortenCallId(sipCallId) + " RX: " + rxScore + " TX: " + txScore;
        RecentUsage.MOS_SCORES.add(mosScore);
    }

    public void on_call_state(int callId, String sipCallId, int state, int last_status, int rem_offer, int duration, boolean localBye) {
        log.i("on_call_state ", callId, " ", state, " remoteVideo ", rem_offer, " duration ", duration, " callCompletedElsewhere ", localBye);

        // State 5 (CONFIRMED), and states above it with a connected duration, back-date the connect
        // time by the reported duration. Example: elapsedRealtime 100000 ms and duration 12 s give
        // 100000 - 12000 = 88000. Any other state, such as a call ended before it was answered,
        // stores -1.
        if (state == Intents.CALL_STATE_CONFIRMED || (state > Intents.CALL_STATE_CONFIRMED && duration > 0)) {
            // NB: This isn't particularly accurate (some ms off) as the
            // duration is only reported in whole seconds.
            mCallConnectTime[callId] = SystemClock.elapsedRealtime() - (duration * 1000);
        } else { // Failed to connect
            mCallConnectTime[callId] = -1;
        }

        mCallManager.getCall(callId);

        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.CALL_STATE")
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", callId)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_STATE", state)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.LAST_STATUS", last_status)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.REMOTE_VIDEO", rem_offer)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_DURATION", duration);

        // The extra is only added when true, so receivers must treat its absence as false.
        if (localBye) {
            broadcast.putExtra("com.cysadex.cp.Telkomsel_12501.EXTRA_CALL_COMPLETED_ELSEWHERE", localBye);
        }

        // Media stats are attached only on state 6 (DISCONNECTED).
        if (state == Intents.CALL_STATE_DISCONNECTED) {
            addCallStats(broadcast, callId);
        }

        storeSipCallId(sipCallId);

        // The service sees the state before local broadcast receivers do, the same order
        // hangupCall uses.
        context.getService().receiveIntent(broadcast);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    public void on_trans_fail() {
        log.i("on_trans_fail");
        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.TRANS_FAIL");
        context.getService().receiveIntent(broadcast);
    }

    public void on_trans_connected(String localIp) {
        log.i("on_trans_connected");
        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.TRANS_CONNECTED")
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.LOCAL_ADDRESS", localIp);
        context.getService().receiveIntent(broadcast);
    }

    public void on_media_state(int callId, int type, int dir) {
        Intent broadcast = new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.action.MEDIA_STATE")
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", callId)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MEDIA_DIR", dir)
                .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MEDIA_STATE", type);
        context.getService().receiveIntent(broadcast);
    }

    /**
     * Pass PJSIP's log through to the memory logger.
     */
    public void on_pjsip_log(int level, String msg) {
        on_log(level, "PJSIP", msg);
    }

    /**
     * Log messages from the JNI level to the memory logger.
     */
    public void on_jni_log(int level, String msg) {
        on_log(level, "PJJNI", msg);
    }

    public void on_log(int level, String tag, String msg) {
        // level must be an android.util.Log priority such as Log.DEBUG. Messages below the level
        // enabled for the tag are dropped before the memory logger; by default only INFO and above
        // pass.
        if (Log.isLoggable(tag, level)) {
            MemoryLogger.getInstance().log(level, tag, msg);
        }
    }

    /**
     * Patch a recently connected call
     */
    public synchronized void patchCall(int sourceCall) {
        if (!mDestroyed) {
            log.i("Patching call ", sourceCall);
            nativePatchCall(sourceCall);
        }
    }

    /**
     * Tells us if the pjsua call is mute.
     */
    public boolean isMute(int callId) {
        return !mDestroyed ? nativeIsMute(callId) : false;
    }

    /**
     * Set the call hold state to the provided state. If the call is already in
     * that state, pjsua simply sends a reinvite
     * 
     * @return Returns whether the request was sent.
     */
    public boolean setHold(int callId, boolean isHold) {
        boolean didSet = false;
        if (!mDestroyed) {
            // nativeSetHold returns nothing, so true only means the request reached native code,
            // not that the hold took effect.
            nativeSetHold(callId, isHold);
            didSet = true;
        }
        return didSet;
    }

    public boolean isUserHeld(int callId) {
        return !mDestroyed ? nativeIsUserHeld(callId) : false;
    }

    public boolean isHeld(int callId) {
        return !mDestroyed ? nativeIsHeld(callId) : false;
    }

    public void setPPSData(PPSData _ppsData) {
        ppsData = _ppsData;
    }

    public String getPendingDtmfTone(int callId) {
        return null;
    }

    private boolean isIms() {
        return false;
    }

    private boolean isPPSDataConfigured() {
        return ppsData != null;
    }

    private boolean haveValidPPSData() {
        return isPPSDataConfigured() && ppsData.isValid();
    }

    private boolean declineOnReject() {
        return isPPSDataConfigured() && ppsData.sendDeclineOnCallRejection;
    }

    private boolean isWifi() {
        NetworkRepository networkRepo = get(NetworkRepository.class);
        // getNetwork may return null, so copy it to a local variable before
        // dereferencing it.
        NetworkInfo network = networkRepo.getNetwork();
        return (network != null && network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private void updateNetworkInfo() {
    }

    private boolean isConnected() {
        return get(NetworkRepository.class).isConnected();
    }

    private boolean publishVqmStats() {
        return !isIms();
    }

    private boolean isAbleToReceiveSmsOverSip() {
        return SmsAppUtils.isDefaultMessagingApp(context);
    }

    private boolean isActiveCallInternal() {
        return mCallManager != null ? mCallManager.isActiveCall() : false;
    }

    public List<TrackedCall> getActiveCalls() {
        return mCallManager.getCallList();
    }

    public int activeCallCount() {
        return !mDestroyed ? nativeActiveCallCount() : 0;
    }

    /**
     * Placeholder for Native Method. Populate the CallMediaStats object with stats
     * for the given call.
     */
    public int getCallStats(int call_id, CallMediaStats stats) {
        return !mDestroyed ? nativeGetCallStats(call_id, stats) : 0;
    }

    /** Placeholder for Native Method; reports DISCONNECTED once destroyed */
    public int getCallState(int call_id) {
        return !mDestroyed ? nativeGetCallState(call_id) : Intents.CALL_STATE_DISCONNECTED;
    }

    /** Placeholder for Native Method */
    public int getCallRemoteVideo(int call_id) {
        return !mDestroyed ? nativeGetCallRemoteVideo(call_id) : 0;
    }

    /**
     * Placeholder for mute function
     * 
     * @param call_id
     * @param isMute
     */
    public int setMute(int call_id, boolean isMute) {
        return !mDestroyed ? nativeSetMute(call_id, isMute) : 0;
    }

    /* Methods to handle video call re-INVITEs */

    public void setVideoAllowed(int call_id, boolean isVideoAllowed) {
        if (!mDestroyed) {
            nativeSetVideoAllowed(call_id, isVideoAllowed);
        }
    }

    public int setMetaQRSettings(boolean reedSolomonEnabled,
                                 int width,
                                 int height) {
        return !mDestroyed
                ? nativeSetMetaQRSettings(reedSolomonEnabled, width, height, false)
                : 0;
    }

    /**
     * Used for tracking initialisation. Can be checked before attempting to use this
     * class.
     * 
     * @return true if the native libraries appear to have been succesfully loaded
     */
    public static boolean isSuccessfullyInitialized(){
        if (sInitializationSuccess == null) {
            log.d("Haven't yet initialized");
        }
        return sInitializationSuccess;
    }

    /**
     * Get the time that a call moved to the connected state, or -1 if the call
     * didn't connect.
     */
    public long getCallConnectTime(int call_id) {
        // The value is in SystemClock.elapsedRealtime milliseconds, so elapsedRealtime minus this
        // gives the connected time so far.
        return mCallConnectTime[call_id];
    }

    /**
     * Log RTP packet metadata.
     */
    public void logPacket(boolean rx, int pt, int seq, int ts) {
        mAudioRtpLogger.logPacket(rx, pt, seq, ts);
    }

    /**
     * Log RTP Video packet metadata.
     */
    public void logVideoPacket(boolean rx, int pt, int seq, int ts) {
        mVideoRtpLogger.logPacket(rx, pt, seq, ts);
    }

    /**
     * Log SIP message for later packet capture.
     */
    public void logSip(boolean rx, String srcIP, short srcPort, String dstIP, short dstPort, String sipTransport, String sipMessage) {
        SipLogFile.getInstance(context).logSipMessage(rx, srcIP, srcPort, dstIP, dstPort, sipTransport, sipMessage);
    }

    /**
     * Convert the pjsip call state to a string fit for log messages.
     */
    public static String callStateToString(int state) {
        // 100 is not a native call state but the value hangupCall broadcasts for a local hangup.
        switch (state) {
            case Intents.CALL_STATE_DISCONNECTED:
                return "DISCONNECTED";
            case Intents.CALL_STATE_NULL:
                return "NULL";
            case Intents.CALL_STATE_CALLING:
                return "CALLING";
            case Intents.CALL_STATE_INCOMING:
                return "INCOMING";
            case Intents.CALL_STATE_EARLY:
                return "EARLY";
            case Intents.CALL_STATE_CONNECTING:
                return "CONNECTING";
            case Intents.CALL_STATE_CONFIRMED:
                return "CONFIRMED";
            case Intents.CALL_STATE_LOCAL_HANGUP:
                return "LOCAL_HANGUP";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Called by Engine to let us know that the native portion of the engine has
     * crashed.
     */
    public void onNativeCrashed() {
        LoggerTracker.getInstance().logNativeException(new RuntimeException("Native crash!"));
    }

    /**
     * Keep the CPU awake for a short while if we think someone might be
     * trying to ring us.
     */
    public void wakeup() {
        log.i("wakeup for 5s");
        final long timeout = 5 * 1000; // releases after 5 seconds
        // acquire with a timeout releases by itself after 5000 ms, so a missed sleep() cannot keep
        // the CPU awake.
        mWakeLock.acquire(timeout);
    }

    /**
     * Release the wakeup hold.
     */
    public void sleep() {
        // Releasing a wake lock that is not held throws, so the check keeps sleep() harmless after
        // the timeout has already released it.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void doAudioProcessing(boolean use_slased) {
        if (!mDestroyed) {
            nativeDoAudioProcessing(use_slased);
        }
    }

    public boolean isIncomingCall() {
        return mCallManager.isIncomingCall();
    }

    public static boolean isCallStateAlive(int state) {
        // States 1 to 5 (CALLING through CONFIRMED) count as alive; 0, 6, 100 and any unknown
        // value do not.
        switch (state) {
            case Intents.CALL_STATE_CONFIRMED:
            case Intents.CALL_STATE_CALLING:
            case Intents.CALL_STATE_INCOMING:
            case Intents.CALL_STATE_EARLY:
            case Intents.CALL_STATE_CONNECTING:
                return true;
            default:
                return false;
        }
    }

    /* Native methods. Java should not call these directly */

    private static native boolean nativePjsTonegenCreate(long[] port, long[] slot);

    private static native void nativePjsTonegenStartTone(int countryCode, long port, long slot, int toneType);

    private static native void nativePjsTonegenStopTone(long port, long slot);

    private static native void nativePjsTonegenDealloc(long slot);

    private native void nativeSetCallVideoEnabled(int call_id, boolean isVideoEnabled);

    /**
     * Configure the native MetaQR settings.
     */
    private native int nativeSetMetaQRSettings(boolean reedSolomonEnabled,
                                               int width,
                                               int height,
                                               boolean userParitySetting);

    private native int nativeInit(String ua,
                                  String libdir,
                                  boolean allowCallWaiting,
                                  boolean preferSlesAudio,
                                  int audioOutputFramesPerBuffer,
                                  int audioOutputSampleRate,
                                  int keepAliveTimer,
                                  int keepAliveTimerTimeout,
                                  int retryTimer,
                                  int rtpTimeout,
                                  boolean videoEnabled);

    private native int nativeDestroy();

    private native int nativeConfigure(String trustedCaFile,
                                       String mohPath,
                                       String clientId);

    private native int nativeRegister(boolean tryNetworkDiscovery);

    private native int nativeUnregister();

    private native int nativeEnableMidcallKeepAlive(boolean enable);

    private native int nativeStopRegistering();

    private native int nativeMakeCall(String destination,
                                      Object acc_obj,
                                      String[] sip_call_id,
                                      int[] call_id,
                                      boolean withVideo,
                                      boolean oir,
                                      String latitude,
                                      String locationtime);

    private native int nativeSendIm(byte[] content,
                                    String destination,
                                    String contentType,
                                    String contactCodeValue);

    private native int nativeTransferCall(int call_id,
                                          String destination,
                                          String[] wavFile);

    private native int nativeAttendedCallTransfer(int call_id,
                                                  int dest_call_id);

    private native int nativeMergeCalls(int call_id1, int call_id2);

    private native int nativeUnmergeCall(int call_id);

    private native int nativeAnswerCall(int call_id,
                                        int code,
                                        Object acc_obj,
                                        boolean keepMediaOnAudioOnlyAnswer,
                                        boolean tirReq);

    private native int nativeRejectCall(int call_id,
                                        int code,
                                        boolean notifyPeerOfRejectedVAnswer,
                                        boolean tirReq);

    private native int nativeHangupCall(int call_id);

    private native String nativeGetRemoteUri(int call_id);

    private native String nativeGetExtraIdInfo(int call_id);

    private native boolean nativeIsIdInfoWithheld(int call_id);

    private native int nativeSendDtmfRfc2833(int call_id, String sequence);

    private native int nativeSetNetworkInfo(String info_type, String info);

    private native int nativeActiveCallCount();

    private native int nativeGetCallStats(int call_id, CallMediaStats stats);

    private native int nativeGetCallState(int call_id);

    private native int nativeGetCallRemoteVideo(int call_id);

    private native int nativeSetMute(int call_id, boolean isMute);

    private native void nativeSetVideoAllowed(int call_id, boolean isVideoAllowed);

    private native void nativePatchCall(int call_id);

    private native boolean nativeIsMute(int call_id);

    private native void nativeSetHold(int call_id, boolean isHold);

    private native boolean nativeIsUserHeld(int call_id);

    private native boolean nativeIsHeld(int call_id);

    private native void nativeDoAudioProcessing(boolean use_slased);

}
