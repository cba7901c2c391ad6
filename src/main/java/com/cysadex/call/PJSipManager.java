package com.cysadex.call;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Intents;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.common.MaxMultiBroadcastReceiver;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.PPSManager;
import com.cysadex.pps.SipStore;
import com.cysadex.settings.frontend.VoWiFiHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;

/**
 * SIP manager implementation backed by PJSUA.
 */
public class PJSipManager extends PPSManager implements SipManager
{
  private static final String TAG = PJSipManager.class.getSimpleName();
  private static final Logger log = new Logger(PJSipManager.class);

  private static final int HANGUP_DELAY = 5000; // 5 seconds

  private static final int PJSIP_EBUSY = 171001;

  /**
   * Listeners to be notified when the registration status is updated.
   */
  private final List<RegistrationStateListener> registrationStateListeners = new ArrayList<>();

  /**
   * Tracker for registration state. This tracks the actual state (which may be
   * different from the requested state in the store) and the state that should
   * be notified to applications.
   */
  private RegistrationStateListener.RegistrationState registrationState;

  private final RegistrationReporter registrationReporter;
  private final ToastDisplayer toaster;

  /*
   * Added by our service for other components to use.
   */
  private AudioRouteManager audioRouteManager;
  private CallManager callManager;
  private Handler handler;
  private AnalyticsParams prevNetworkAnalyticParams;

  private final MaxBroadcastReceiver idleReceiver;
  private MaxMultiBroadcastReceiver outgoingCallReceiver;
  private MaxMultiBroadcastReceiver staminaReceiver;

  private PJSUA pjsua;

  private NatTracker natTracker;
  private RegistrationTimer registrationTimer;

  // What we believe to be true about the connection
  private boolean lastConnected;
  private NetworkInfo lastNetworkInfo;
  private NetworkInfo lastConnectedNetworkInfo;
  private HashSet<String> lastLocalIpAddresses = new HashSet<>();
  private String lastBSSID; // BSSID of connected wifi network, if wifi connection
  private String localIpAddress; // As reported by PJSIP

  /**
   * Have we seen a connectivity change which should result in us patching
   * calls? We remember this so we can obey our promise to patch calls as soon
   * as we know we have registered successfully.
   */
  private boolean patchCallsAfterConnectivityChange;

  // What the current connection status is under our interpretation of it
  private boolean connected;
  private boolean wifiConnected;

  // TODO: all power and lock management in separate class
  private PowerManager.WakeLock partialWakeLock;
  private WifiManager.WifiLock wifiLockHiPerf;

  private boolean serviceBound;

  public PJSipManager(EngineContextInterface context)
  {
    super(context);
    log.i("Constructor ", this);
    registrationReporter = context.getRegistrationReporter();
    toaster = context.newToastDisplayer();

    prevNetworkAnalyticParams = getNetworkParamsOrNull();

    idleReceiver = new MaxBroadcastReceiver(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        onDeviceIdleChanged();
      }
    };
    idleReceiver.register(context);

    // Sony only. This receiver just logs STAMINA changes and does not affect registration.
    if ("Sony".equals(Build.MANUFACTURER)) {
      staminaReceiver = new MaxMultiBroadcastReceiver() {
        private static final String STAMINA = "com.sonymobile.SUPER_STAMINA";
        private static final String STAMINA_CHANGED = "com.sonymobile.SUPER_STAMINA_SETTING_CHANGED";

        @Override
        protected IntentFilter getIntentFilter()
        {
          IntentFilter filter = new IntentFilter();
          filter.addAction("com.sonymobile.SUPER_STAMINA");
          filter.addAction("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
          return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
          if (intent.getAction().equals(STAMINA)) {
            boolean stamina = intent.getBooleanExtra("state", false);
            log.i("STAMINA mode is ", stamina);
          } else if (intent.getAction().equals(STAMINA_CHANGED)) {
            log.i("User maybe changed STAMINA setting");
          }
        }
      };
      staminaReceiver.register(context);
    }
  }

  /**
   * Called by our service when it is started.
   *
   * Get anything needed at the start of day (stuff
   * that is expensive to get, and that you cannot assume is available before
   * the service is created.
   */
  public void onCreate(Handler handler, CallManager callManager)
  {
    log.i("onCreate ", this);
    registrationReporter.serviceStarted();
    natTracker = context.newNatTracker();
    this.handler = handler;
    audioRouteManager = AudioRouteManager.getInstance(context.getApplicationContext());
    this.callManager = callManager;

    telephonyManager = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    partialWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).
                   newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
    // The full WiFi lock is held for the whole service lifetime and released only in onDestroy.
    wifiLock.acquire();
    wifiLockHiPerf = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);

    // Clear any existing notifications
    context.getSipStatusNotify().clearNotifications();

    registrationTimer = context.newRegistrationTimer();

    // Take over native-dialer calls for Wi-Fi calling.
    outgoingCallReceiver = new OutgoingCallReceiver();
    outgoingCallReceiver.register((Context) context);

    // Do this to populate our view of the world
    checkForConnectivityChange();

    // Starting as FAILED when the user wants registration lets onUserPresent and makeCall trigger
    // a register attempt.
    registrationState = mStore.shouldRegister() ? RegistrationState.FAILED : RegistrationState.INACTIVE;

    PPSData pd = mStore.getPPSData();

    // Only configure if we have a CP username.
    if (mStore.getCPUsername() != null)
    {
      if (pd == null)
      {
        // Get PPS data in case anything else is available
        log.i("Have CP information but no PPS data - get some");
        getPPSConfig(null);
      }
      else
      {
        // Push PPS data before re-starting or PJSIP may complain that it is
        // not configured.
        configurePJSIP();
        getPJSUA().configure();
        // Refreshes are scheduled only when stored PPS data already exists. Otherwise getPPSConfig
        // fetches it first.
        schedulePPSRefresh(pd);
      }
    }

    // Remember whether binding succeeded, so onDestroy unbinds only a connection that was actually
    // bound.
    serviceBound = context.bindService(
        new Intent(context, AppService.class),
        serviceConnection,
        Context.BIND_AUTO_CREATE);
  }

  @Override
  public CallManager getCallManager()
  {
    return callManager;
  }

  @Override
  public AudioRouteManager getAudioRouteManager()
  {
    return audioRouteManager;
  }

  @Override
  public void onDestroy()
  {
    log.i("onDestroy ", this);

    // Stop any pending hang-up task before the call manager is torn down.
    hangUpTimer.cancel();

    idleReceiver.unregister(context);
    if (staminaReceiver != null) {
      staminaReceiver.unregister(context);
    }

    if (outgoingCallReceiver != null) {
      outgoingCallReceiver.unregister(context);
    }

    registrationReporter.serviceStopped();

    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

    if (audioRouteManager != null)
    {
      audioRouteManager.onDestroy();
      audioRouteManager = null;
    }

    // Just in case there is one.
    context.getSipStatusNotify().clearNotifications();

    // Call manager needs to go down before pjsua.
    if (callManager != null)
    {
      callManager.onDestroy();
      callManager = null;
    }

    getPJSUA().destroy();

    if (natTracker != null)
    {
      natTracker.clear();
      natTracker = null;
    }

    if (wifiLock.isHeld())
    {
      wifiLock.release();
    }

    if (wifiLockHiPerf != null && wifiLockHiPerf.isHeld())
    {
      wifiLockHiPerf.release();
    }

    if (partialWakeLock.isHeld())
    {
      partialWakeLock.release();
    }

    // Unbinding a connection that was never bound throws, hence the flag.
    if (serviceBound) context.unbindService(serviceConnection);

    // Clear all the callbacks of the handler so that tasks which have already
    // been posted are not run after we have been destroyed.
    handler.removeCallbacksAndMessages(null);

    cancelScheduledPPSConfigRetry();
  }

  /**
   * Start to try to register if we have PPS data and we're not registered.
   */
  private void registerIfReady()
  {
    PPSData pd = mStore.getPPSData();

    if (pd == null)
    {
      log.w("Want to register but have no PPS data");
      // No PPS data means nothing to register with. Fetch it; registration is attempted again when
      // the data is applied.
      getPPSConfig(null);
    }
    else if (mStore.shouldRegister())
    {
      log.i("user wants us to be registered");

      // See if we have a domain to try to register the data with
      if (mStore.getDomain() != null)
      {
        getPJSUA();

        // Check for things changing since last time
        ConnectivityChangeType isChange = checkForConnectivityChange();

        if (isChange.isChange())
        {
          onConnectivityChange(isChange);
        }
        else if (connected)
        {
          // The user wants us to be registered. We are connected. Check for
          // being unregistered and re-register
          registrationTimer.cancelScheduled();

          int status = getPJSUA().register(false);
          registrationReporter.registerReturnStatus(status);

          if (status == 0)
          {
            // A refresh while already ACTIVE does not show ACTIVATING to listeners.
            if (registrationState != RegistrationStateListener.RegistrationState.ACTIVE)
            {
              setRegistrationState(RegistrationStateListener.RegistrationState.ACTIVATING);
            }
          }
          else
          {
            setRegistrationState(RegistrationStateListener.RegistrationState.FAILED);

            // Schedule using the register timeout from the PPS data.
            // A failed register request is retried after the PPS register timeout.
            registrationTimer.scheduleNext(mStore.getPPSData().registerTimeout, false);
          }
        }
        else
        {
          log.i("Not connected (is cell voip allowed?)");

          // State is 'disconnected with no network'
          setRegistrationState(RegistrationState.FAILED);
        }
      }
      else
      {
        log.i("Have no PPS data (domain is null)");
        // A CP username with no domain means PPS data was not obtained, shown as NO_ACCOUNT.
        // Without a username, the state is left as it is.
        if (mStore.getCPUsername() != null)
        {
          // We have a username but have failed to get PPS data.
          setRegistrationState(RegistrationState.NO_ACCOUNT);
        }
      }
    }
  }

  @Override
  public void onRegisterRequest(int retryCount)
  {
    log.i("onRegisterRequest for code ", Integer.toHexString(retryCount));
    mStore.setRegister(true);

    registrationReporter.registerRequested();
    // Attempt to register
    registerIfReady();
  }

  @Override
  public void onUnregisterRequest(boolean clear)
  {
    log.i("onUnregisterRequest");
    mStore.setRegister(false);

    registrationReporter.deregisterRequested();

    int status = getPJSUA().unregister();
    // Retry exactly once after reconfiguring. The second status is reported as it is, even if it
    // is EBUSY again.
    if (status == PJSIP_EBUSY)
    {
      // PJSIP is busy - reconfigure to get a new dialog and then retry the
      // unregister.
      log.i("PJSIP is busy. Creating a new dialog for the unregister");
      getPJSUA().configure();
      status = getPJSUA().unregister();
    }

    registrationReporter.unregisterReturnStatus(status);

    setRegistrationState(RegistrationState.INACTIVE);

    // Ensure we do not try again later
    registrationTimer.cancelScheduled();

    cancelScheduledPPSConfigRetry();

    if (clear)
    {
      mStore.clear();
    }

    // Unregistering tears down this manager. The store is cleared first only when the caller asked
    // for it.
    context.destroySipManager();
  }

  @Override
  public void onRegState(Intent intent)
  {
    // Get the data from the intent
    int status = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.REG_STATE", -1);
    boolean register = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.pjsip.IS_REG", true);
    int proxyIndex = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.PROXY_INDEX", 0);

    log.i("onRegState ", status, " register: ", register);

    PPSData pd = mStore.getPPSData();

    // If there is an expiry value returned use it, if not then use the PPS
    // value.
    int registerTimeout = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.REG_EXPIRES", -1);

    // REG_EXPIRES defaults to -1 when PJSIP sent no expiry. For example, a missing extra with a
    // PPS registerTimeout of 3600 schedules the next register with 3600.
    if (registerTimeout < 0)
    {
      registerTimeout = pd.registerTimeout;
    }

    // Check for connectivity changes - something might have changed since
    // the register process started.
    ConnectivityChangeType isChange = checkForConnectivityChange();
    // A connectivity change takes priority over this result. The result is neither reported nor
    // acted on, because onConnectivityChange starts a fresh register for the new network.
    if (isChange.isChange())
    {
      onConnectivityChange(isChange);
      return;
    }

    // Check if we want to be registered.
    if (mStore.shouldRegister())
    {
      log.i("User wants us to register");

      if (register)
      {
        registrationReporter.registerResult(status, proxyIndex);
        if (status == 200)
        {
          setRegistrationState(RegistrationStateListener.RegistrationState.ACTIVE);

          // Success schedules with true; the failure and transport-loss paths schedule with false.
          registrationTimer.scheduleNext(registerTimeout, true);

          long mailboxId = MailboxId.get();
          ErrorsIntent.get().clearCFSError(context, mailboxId);
          ErrorsIntent.get().clearCaptivePortal(context, mailboxId);

          if (patchCallsAfterConnectivityChange)
          {
            log.w("Patching all calls after connectivity change");
            // Clear the flag before patching so the patch runs once per connectivity change, even
            // if more 200 results follow.
            patchCallsAfterConnectivityChange = false;
            callManager.patchAllCalls();
          }

          if (callManager.isActiveCall())
          {
            // Now we've registered successfully, make sure mid-call keep
            // alives are sent.
            getPJSUA().enableMidcallKeepAlive(true);
          }

          // The first login was successful, so clear the flag.
          Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.FirstLogin", false);
        }
        else
        {
          setRegistrationState(RegistrationStateListener.RegistrationState.FAILED);

          // Schedule a retry.
          registrationTimer.scheduleNext(registerTimeout, false);

          // 401 Unauthorised - handle as an auth error.
          if (status == 401)
          {
            handleAuthError();
          }

          long mailboxId = MailboxId.get();

          // Get the CP username
          String userName = mStore.getCPUsername();

          ErrorsIntent.get().clearCFSError(context, mailboxId);
          ErrorsIntent.get().raiseRegistrationError(context, mailboxId, userName);

          // The captive portal probe runs only on WiFi. Any other failure clears a previously
          // raised captive portal error.
          if (wifiConnected && context.newCaptivePortalCheck().inPortal())
          {
            // Update the UI with the captive portal error.
            log.w("in a captive portal!");
            ErrorsIntent.get().raiseCaptivePortal(context, mailboxId, userName);
          }
          else
          {
            ErrorsIntent.get().clearCaptivePortal(context, mailboxId);
          }
        }

        // Take action on the register result.
        natTracker.onRegResult(status);
      }
    }

    else if (register && status == 200)
    {
      // User wants us to be unregistered. If it was a successful register
      // then attempt to unregister. Ignore the unsuccessful register.
      int err = getPJSUA().unregister();

      registrationReporter.unregisterReturnStatus(err);

      // Ensure we do not try again later
      registrationTimer.cancelScheduled();
    }
  }

  @Override
  public void onTransportConnected(Intent intent)
  {
    String localAddress = intent.getStringExtra("com.cysadex.cp.Telkomsel_12501.pjsip.LOCAL_ADDRESS");
    log.i("Local ip address: ", localAddress);
    localIpAddress = localAddress;
  }

  @Override
  public void onTransportFailed()
  {
    log.i("onTransportFailed");
    localIpAddress = null;

    if (mStore.shouldRegister())
    {
      // Transport disconnected - mark registration as failed and schedule a
      // further register if required.
      setRegistrationState(RegistrationState.FAILED);

      registrationReporter.transportFailure();

      ConnectivityChangeType isChange = checkForConnectivityChange();
      if (isChange.isChange())
      {
        // If the connectivity has changed then process that now
        onConnectivityChange(isChange);
      }
      else if (connected && MailboxId.get() != MailboxId.LOGGED_OUT)
      {
        // Ensure we patch if necessary once we're registered again.
        log.i("Indicate that we should patch calls after re-register");
        patchCallsAfterConnectivityChange = true;

        // We think we have a connection, so we need to re-register in order
        // to continue to get incoming calls. Cancel any scheduled register
        // first.
        registrationTimer.cancelScheduled();

        // Schedule using the register timeout from the PPS config.
        registrationTimer.scheduleNext(mStore.getPPSData().registerTimeout, false);
      }
      // Else there has been a genuine loss of connectivity and we will
      // retry the register if necessary when the connection comes back.
    }
  }

  @Override
  public void enterCall()
  {
    log.i("enterCall");

    // The partial wake lock is reference counted by default, so each enterCall must be matched by
    // exactly one exitCall. Releasing more often than acquiring throws.
    partialWakeLock.acquire();
    // The high-perf WiFi lock is taken at most once, however many calls are entered.
    if (wifiLockHiPerf != null && !wifiLockHiPerf.isHeld()) {
      wifiLockHiPerf.acquire();
    }
    audioRouteManager.beginAudioContext(AudioRouteManager.AudioRoute.BLUETOOTH);
    if (KoinJavaComponent.get(BrandingUtils.class).useSipKeepAlive()) {
      getPJSUA().enableMidcallKeepAlive(true);
    }
  }

  @Override
  public void exitCall()
  {
    getPJSUA().enableMidcallKeepAlive(false);
    log.i("exitCall");

    audioRouteManager.endAudioContext();

    if (wifiLockHiPerf != null && wifiLockHiPerf.isHeld())
    {
      wifiLockHiPerf.release();
    }
    partialWakeLock.release();
  }

  @Override
  public void onMediaState(Intent intent)
  {
    int callId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    int dir = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MEDIA_DIR", 0);
    int status = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MEDIA_STATE", 0);
    callManager.onMediaState(callId, dir, status);
  }

  @Override
  public void onCallState(Intent intent)
  {
    int status = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_STATE", -1);
    int callId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    int rvideo = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.REMOTE_VIDEO", -1);
    int lastStatus = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.LAST_STATUS", -1);
    String address = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    boolean isEmergencyCall = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.EmergencyCall", false);

    // The INCOMING call state is neither logged nor passed to the call manager
    if (status != Intents.CALL_STATE_INCOMING)
    {
      log.i("onCallState ", status, " for call ", callId,
        " with remotevideo ", rvideo);
      callManager.onCallState(callId, status, lastStatus, rvideo, intent.getExtras());
    }

    // DISCONNECTED whose final SIP response was 401 is treated like a registration auth failure and
    // prompts for the password.
    if (status == Intents.CALL_STATE_DISCONNECTED &&
        lastStatus == 401)
    {
      log.i("Auth error kills call");
      handleAuthError();
    }

    // For an emergency call that is disconnected with a 380, 424 or 5xx
    // response, retry the call.
    else if (status == Intents.CALL_STATE_DISCONNECTED &&
             (lastStatus == 380 ||
              lastStatus >= 500 ||
              lastStatus == 424 ) &&
             isEmergencyCall &&
             address != null)
    {
      Intent makeCallIntent =
          new Intent(context, MakeCallActivity.class).
          setAction("com.cysadex.cp.Telkomsel_12501.call.action.CALL").
          putExtra(Intent.EXTRA_PHONE_NUMBER, address).
          setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      boolean sentGeolocation = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.Geolocation", false);
      // Only a 424 on a call that carried geolocation is retried over VoIP without location. Every
      // other matching response, including a 424 without geolocation, goes to the native dialer.
      if (lastStatus == 424 &&
          sentGeolocation) {
        // This was an emergency call that received a 424 error due to invalid location information.
        // Retry the call, but this time without the location information.
        log.i("Geolocation error kills call, trying again without location.");
        makeCallIntent.putExtra("com.cysadex.cp.Telkomsel_12501.RetryWithoutLocation", true);
      }
      else {
        // Retry the call using the native dialer.
        log.i("Received error response to an emergency call, retrying on native dialler");
        makeCallIntent.putExtra("outgoing_call_type",
                                OutgoingType.MOBILE);
      }

      context.startActivity(makeCallIntent);
    }
  }

  private void handleAuthError()
  {
    // Any auth error (call or registration) should kick off password entry.
    log.w("Auth error");

    // Invalidate the token so that we'll get a new one.
    String accountType = Constants.ACCOUNT_TYPE;
    Account account = new Account(mStore.getCPUsername(), accountType);

    AccountManager accountManager = AccountManager.get(context);
    // Invalidate the cached token so the next request fetches a new one rather than reusing the
    // rejected one.
    String accountToken = accountManager.peekAuthToken(account, accountType);
    accountManager.invalidateAuthToken(accountType, accountToken);

    // Ask the user for the password
    PasswordIntent.get().send(context, MailboxId.get(), mStore.getCPUsername(), false);
  }

  @Override
  public void makeCall(Intent intent)
  {
    log.i("makeCall");

    // Get the receiver to reply to with the outcome of the call attempt
    // once we know it.
    ResultReceiver resultReceiver =
        intent.getParcelableExtra("result_receiver");

    // Both rejection paths reply with code 1 and a "No network" bundle. Only the not-registered
    // path also shows the cause and tries to register again.
    if (!connected)
    {
      log.e("Asked to make call when no network connection");
      toaster.showToast(R.string.error_toast_preamble_call,
                        R.string.ERROR_NETWORK_ERROR,
                        Toast.LENGTH_LONG);

      // Send back a "no network" error.
      resultReceiver.send(Intents.MAKE_CALL_ERROR,
                          MakeCallActivity.createMakeCallResultBundle("No network"));

    }
    else if (registrationState != RegistrationStateListener.RegistrationState.ACTIVE)
    {
      log.e("Asked to make call when not registered");

      // There are various reasons why you can't dial. Try to determine these
      // so the user knows how to fix it.
      int text = R.string.toast_not_active;
      final NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);
      final SipStore store = KoinJavaComponent.get(SipStore.class);
      // The first matching cause wins. Lack of any data connection is reported before the
      // missing-WiFi case.
      if (!networkRepository.isConnected())
      {
        log.i("Tried to make call with no network connection");
        text = R.string.notify_need_data_connection;
      }
      else if (!store.isCellVoipAllowed() && !networkRepository.isNetworkWiFi())
      {
        // User prefers not to use cell
        log.i("Tried to make call with no wifi and 3G not allowed");
        text = R.string.notify_need_wifi;
      }

      toaster.showToast(R.string.error_toast_preamble_call,
                        text,
                        Toast.LENGTH_LONG);

      // Send back a "no network" error.
      resultReceiver.send(Intents.MAKE_CALL_ERROR,
                          MakeCallActivity.createMakeCallResultBundle("No network"));

      // Try to register again if the registration has failed.
      onUserPresent();
    }
    else
    {
      // Allow the call to proceed.
      callManager.makeCall(intent);
    }
  }

  @Override
  public int sendIM(byte[] data, String location, String mimeType, String orig, String displayName)
  {
    return getPJSUA().sendIm(data, location, mimeType, orig, displayName);
  }

  @Override
  public boolean isPrimary()
  {
    // Not yet bound to the account service means this phone is not treated as primary.
    if (accountManagementInterface == null)
    {
      return false;
    }

    return accountManagementInterface.getPrimaryPhone();
  }

  @Override
  public boolean isVideoAllowed()
  {
    // Video is allowed by default, both when unbound and when the setting cannot be read.
    boolean videoAllowed = true;

    if (accountManagementInterface == null)
    {
      // Not bound to the account interface, so allow video.
      return videoAllowed;
    }

    try
    {
      videoAllowed = accountManagementInterface.isVideoCallAllowed();
    }
    catch (AccountException e)
    {
      // If we're unable to get the video call allowed setting for some
      // reason, allow video calls.
    }
    return videoAllowed;
  }

  @Override
  public void onIncomingCall(Intent intent)
  {
    // First update our view of the connection.
    checkForConnectivityChange();

    // Only handle the incoming call if cell calls are allowed or we are on
    // WiFi.
    if (mStore.isCellVoipAllowed() || wifiConnected)
    {
      callManager.onIncomingCall(intent);
    }
  }

  private HashSet<String>getLocalIpAddresses()
  {
    HashSet<String> addresses = new HashSet<>();

    try
    {
      // Both enumerations are null-checked because getNetworkInterfaces can return null when no
      // interfaces exist.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); )
      {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements(); )
        {
          InetAddress inetAddress = enumIpAddr.nextElement();

          // Ignore loopback, link local, and anylocal addresses.
          if (!inetAddress.isLoopbackAddress() &&
                  !inetAddress.isLinkLocalAddress() &&
                  !inetAddress.isAnyLocalAddress())
          {
            addresses.add(inetAddress.getHostAddress());
          }

        }
      }
    }
    catch (NullPointerException |
            SocketException e)
    {
      log.exception("failed to get local IP address", e);
    }
    return addresses;
  }

  /**
   * Check the clues to see if the connection has changed in some way since we
   * last checked, and update our view of the connection.
   *
   * @return whether we think there has been a connection change since
   * we last checked
   */
  private ConnectivityChangeType checkForConnectivityChange()
  {
    NetworkInfo network = networkRepository.getNetwork();

    // Store the BSSID from the connection info if we are on a wifi network
    String currentConnectionBSSID = null;

    if (network != null)
    {
      // lastNetworkInfo is null on the first check after onCreate as well as after a loss. In
      // either case, a network now being present clears pending lost-connection events on calls.
      if (lastNetworkInfo == null)
      {
        log.i("Got network connection back");
        cancelAllCallsEvent(CallEvent.LOST_3G_CONNECTION);
        cancelAllCallsEvent(CallEvent.LOST_WIFI_CONNECTION);
      }

      log.i(NativeTelephonyUtils.getActiveNetworkLogString(context));

      if (network.getType() == ConnectivityManager.TYPE_WIFI)
      {
        final NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);
        WifiInfo wifiInfo = networkRepository.getWifiConnectionInfo();

        if (wifiInfo != null)
        {
          currentConnectionBSSID = wifiInfo.getBSSID();
        }
      }
    }

    ConnectivityChangeType retval = ConnectivityChangeType.NO_CONNECTIVITY_CHANGE;

    // Get our local IP addresses by scanning the interfaces
    HashSet<String> addresses = getLocalIpAddresses();

    if (lastNetworkInfo == null)
    {
      log.i("Had no network - now have ", network);
      if (network != null)
      {
        // Had no network and now the network is up. We need to re-register.
        retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
      }
    }
    else if (network == null)
    {
      // Had a network. Now no active network.
      log.i("Had a network, now no active network");
      retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;

      if (lastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
      {
        log.i("Lost wifi connection");
        markAllCallsEventHit(CallEvent.LOST_WIFI_CONNECTION, "Call network dropped");
      }
      else if (lastNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
      {
        log.i("Lost cellular data connection");
        markAllCallsEventHit(CallEvent.LOST_3G_CONNECTION, "Call network dropped");
      }
      else
      {
        log.w("Using unexpected network type");
      }
    }
    else if (lastNetworkInfo.getType() != network.getType() ||
        lastNetworkInfo.getSubtype() != network.getSubtype() ||
        lastNetworkInfo.getState() != network.getState())
    {
      // We have a new network type, subtype or state. We will need to
      // re-register.
      log.i("Type or state has changed ", lastNetworkInfo, " -> ", network);
      retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;

      // Call events are marked only when the type differs from the last network we were actually
      // connected to. A subtype or state change on the same type just re-registers.
      if (lastConnectedNetworkInfo != null &&
          lastConnectedNetworkInfo.getType() != network.getType())
      {
        // If we've moved from wifi to cell and cell calls are not allowed,
        // mark all calls as having lost the WiFi connection. Otherwise mark
        // them as having moved networks.
        if (lastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
            network.getType() == ConnectivityManager.TYPE_MOBILE &&
            !mStore.isCellVoipAllowed())
        {
          log.i("Moved from wifi to cell, but cell calls are not allowed");
          markAllCallsEventHit(CallEvent.LOST_WIFI_CONNECTION, "Call network changed");
        }
        else
        {
          log.i("Moved between different network types (probably wifi and cell)");
          markAllCallsEventHit(CallEvent.MOVED_NETWORKS, "Call network changed");
        }
      }
    }
    else if (currentConnectionBSSID != null && this.lastBSSID != null && !this.lastBSSID.equals(currentConnectionBSSID))
    {
      // WiFi connection - if we have seen another BSSID and that isn't what we
      // last saw then the phone has moved between access points.
      log.i("We've seen more than one BSSID on this call so the phone ",
            "has moved between wifi access points from ",
            this.lastBSSID,
            " to ",
            currentConnectionBSSID);
      markAllCallsEventHit(CallEvent.CHANGED_WIFI_ACCESS_POINT, "Call WiFi changed AP");
      retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY;
    }
    else
    {
      log.i("all same, address is ", localIpAddress, " and addresses ", lastLocalIpAddresses, " -> ", addresses);

      if (localIpAddress != null)
      {
        // If we have an address we want to see if we still have it.
        if (!addresses.contains(localIpAddress))
        {
          retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
        }
      }
      else
      {
        if (!lastLocalIpAddresses.equals(addresses))
        {
          retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
        }
      }
    }

    // These updates must stay after the comparisons above, which read the previous values.
    lastLocalIpAddresses = addresses;

    // Keep track of the connection for later reference.
    lastNetworkInfo = network;

    if (network != null)
    {
      // Remember the last network we were connected to.
      lastConnectedNetworkInfo = network;
    }

    if (currentConnectionBSSID != null)
    {
      // Only overwrite the BSSID if we have a new one.
      lastBSSID = currentConnectionBSSID;
    }

    connected = (network != null && network.isConnected());
    // wifiConnected is false whenever connected is false, so it never holds for a WiFi network
    // that is merely present.
    wifiConnected = (connected && (network.getType() == ConnectivityManager.TYPE_WIFI));

    // With cell VoIP disallowed, a connected mobile network is treated as not connected.
    // Registration and outgoing calls then need WiFi.
    if (connected && !mStore.isCellVoipAllowed())
    {
      // User does not want cell voip at all so do what they want!
      log.i("Cell Voip not allowed - using cell ", !wifiConnected);
      connected = wifiConnected;
    }

    // A flip in our interpretation alone (for example, cell VoIP being toggled while on mobile
    // data) counts as a full network change even when nothing physical changed.
    if (lastConnected != connected)
    {
      // Our interpretation of whether we are connected has changed.
      retval = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
    }

    // Store the current connected state.
    lastConnected = connected;

    log.i("Connectivity change ", retval);

    /* Make an analytic if there's a change in this call's network details. */
    if (retval.isChange())
    {
      makeConnectivityChangedAnalytic();
    }

    return retval;
  }

  private void makeConnectivityChangedAnalytic()
  {
    AnalyticsParams newNetworkParams = getNetworkParamsOrNull();

    /* 'newNetworkParams' will only have params if we currently have a
     * connection. Only make the analytic if a call is in progress. */
    if (callManager.isActiveCall())
    {
      AnalyticsParams analyticParams = new AnalyticsParams().
          add("cid", AnalyticsUtils.getLatestSipCallId());

      if (newNetworkParams != null)
      {
        analyticParams.add("new", newNetworkParams);
      }

      if (prevNetworkAnalyticParams != null)
      {
        analyticParams.add("old", prevNetworkAnalyticParams);
      }

      AnalyticsAgent.logServiceEvent("SYS Network changed", analyticParams);
    }

    // Updated on every change, even with no active call, so "old" in the next analytic always
    // describes the network before the most recent change.
    prevNetworkAnalyticParams = newNetworkParams;
  }

  private AnalyticsParams getNetworkParamsOrNull()
  {
    AnalyticsParams networkParams = null;

    if (networkRepository.isConnected())
    {
      networkParams = AnalyticsUtils.getNetworkParams(context);
    }

    return networkParams;

  }

  @Override
  public void onConnectivityChange()
  {
    log.i("onConnectivityChange");

    ConnectivityChangeType isChange = checkForConnectivityChange();

    if (!isChange.isChange())
    {
      log.d("no change");
    }
    else
    {
      onConnectivityChange(isChange);
    }
  }

  public void onDeviceIdleChanged()
  {
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    boolean isIdle = pm.isDeviceIdleMode();
    log.i(isIdle ? "Entering" : "Exiting", " device idle mode");

    if (!isIdle)
    {
      // Leaving idle mode restarts the service with a register action. Entering idle does nothing
      // here.
      ContextCompat.startForegroundService(context, new Intent(context, AppService.class)
          .setAction("com.cysadex.cp.Telkomsel_12501.call.action.REGISTER"));
    }
  }

  /**
   * Runs only after checkForConnectivityChange has reported a change. When disconnected it stops
   * registering rather than unregistering, and when connected it re-registers and arms call
   * patching for the next successful register.
   */
  private void onConnectivityChange(ConnectivityChangeType isChange)
  {
    log.i("process connectivity change");

    // Something new has happened so reset the failure count.
    registrationTimer.resetFailureCount();

    // If things have changed remove all the NAT info.
    natTracker.clear();

    if (mStore.shouldRegister())
    {
      // Register or refresh registration if the user wants us to be
      // registered.
      log.i("User wants us to register");

      registrationReporter.connectivityChange();

      // Do not try again for some time
      registrationTimer.cancelScheduled();

      // If cell VoIP is not allowed, schedule hanging up calls unless we are
      // on WiFi (in which case cancel any scheduled hang-up).
      if (!KoinJavaComponent.get(SipStore.class).isCellVoipAllowed())
      {
        // The argument is whether we are on WiFi, not general connectivity. With cell VoIP
        // disallowed, losing WiFi schedules all calls to drop after HANGUP_DELAY (5000 ms). If
        // WiFi is back within that window, the pending task is cancelled.
        manageHangUpTask(KoinJavaComponent.get(NetworkRepository.class).isNetworkWiFi());
      }

      // If it has been a while since the last PPS download get one now.
      if (connected)
      {
        // Milliseconds since the last PPS download. For example, a last update 2 hours ago gives
        // 7,200,000, which triggers a fetch if it exceeds ppsStalePeriodInMs.
        long msSinceLastPPSUpdate = (System.currentTimeMillis() - mStore.getLastPPSUpdateTime());

        if (msSinceLastPPSUpdate > ppsStalePeriodInMs)
        {
          log.i("Long time since PPS update - get now");
          getPPSConfig(null);
        }

        log.i("isConnected -> register" + (isChange != ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY ? " and reset" : ""));
        setRegistrationState(RegistrationState.ACTIVATING);

        // Ensure we patch if necessary once we're registered again.
        log.i("Indicate that we should patch calls after re-register");
        // Cleared only by a 200 register result in onRegState, so calls are patched once the new
        // registration succeeds, not when the request is sent.
        patchCallsAfterConnectivityChange = true;

        // A BSSID-only change (same network, new access point) re-registers with false, the same
        // value the plain refresh path passes; every other kind of change passes true, which the
        // log line above reports as "and reset".
        int status = getPJSUA().register(isChange != ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY);
        registrationReporter.registerReturnStatus(status);
      }
      else
      {
        // We are not connected - ensure we are no longer registered.
        log.i("not Connected -> unregister");
        setRegistrationState(RegistrationState.FAILED);
        int underlyingCallReturnValue = getPJSUA().stopRegistering();
        registrationReporter.stopRegisteringReturnStatus(underlyingCallReturnValue);
      }
    }
  }

  /**
   * Keeps at most one pending hang-up task. The parameter is true when on WiFi. The task clears
   * hangUpTask itself on the timer thread after it runs.
   */
  private synchronized void manageHangUpTask(boolean onWiFi)
  {
    log.d("Running manageHangUpTask.  Wi-Fi connected? " + onWiFi);

    if (onWiFi)
    {
      // Activate the hang-up task only if we do not have a WiFi
      // connection (otherwise just make sure the task is de-activated)
      if (hangUpTask != null)
      {
        log.i("Wi-Fi recovered - cancelling hang-up task");
        hangUpTask.cancel();
        hangUpTask = null;
      }
    }
    else if (hangUpTask == null)
    {
      // If we have a task, we should not need to schedule anything
      hangUpTask = new TimerTask() {
        @Override
        public void run()
        {
          if (callManager != null)
          {
            log.i("Running hang-up task - about to drop all active calls");
            callManager.dropActiveCalls();
          }
          else
          {
            log.i("Running hang-up task - call manager is null so there are no calls to hang up");
          }

          synchronized (PJSipManager.this)
          {
            // A newer task may have been scheduled meanwhile; only this task's reference is cleared.
            if (hangUpTask == this)
            {
              hangUpTask = null;
            }
          }
        }
      };
      log.i("Scheduling task to hang up all calls in ", HANGUP_DELAY, " ms");
      // One-shot task that runs HANGUP_DELAY (5000 ms) after WiFi was lost, unless
      // manageHangUpTask(true) cancels it first.
      hangUpTimer.schedule(hangUpTask, HANGUP_DELAY);
    }
  }

  @Override
  public void markHasAudio(int callId, boolean hasAudio)
  {
    TrackedCall call = callManager.getCall(callId);
    if (call != null)
    {
      call.markHasAudio(hasAudio);
    }
    else
    {
      log.i("Cannot find call ", callId, " to mark as having ", hasAudio ? "" : "no ", "audio so ignore");
    }
  }

  @Override
  public void cancelAllCallsEvent(CallEvent event)
  {
    callManager.cancelAllCallsEvent(event);
  }

  @Override
  public void markCallEventHit(int callId, CallEvent event)
  {
    callManager.markCallEventHit(callId, event);
  }


  @Override
  public void markAllCallsEventHit(CallEvent event, String logString)
  {
    callManager.markAllCallsEventHit(event, logString);

  }

  @Override
  public void onAccountRemoved(Intent intent)
  {
    log.i("onAccountRemoved ", intent);

    // The intent data's last path segment must be a decimal mailbox id, or parseLong throws. Only
    // removal of the current mailbox tears this manager down.
    long mid = Long.parseLong(intent.getData().getLastPathSegment());
    if (mid == MailboxId.get())
    {
      // The current account has been removed, so we do not want to be
      // registered any longer.
      log.i("Remove current account");
      mStore.clear();
      context.destroySipManager();
    }
  }

  /**
   * Change the registration state and notify any listeners.
   *
   * @param newState New state
   */
  private synchronized void setRegistrationState(RegistrationState newState)
  {
    log.i("Set registration state to ", newState);
    registrationState = newState;

    // Update the notification.
    context.getSipStatusNotify().registerNotify(newState);

    // Notify all listeners of the new state.
    for (RegistrationStateListener registrationStateListener : registrationStateListeners)
    {
      registrationStateListener.onStateChange(newState);
    }
  }

  @Override
  public synchronized void registerRegListener(RegistrationStateListener regStateListener)
  {
    // Avoid duplicate entries
    if (!registrationStateListeners.contains(regStateListener))
    {
      registrationStateListeners.add(regStateListener);
    }

    regStateListener.onStateChange(registrationState);
  }

  /**
   * Unregister a registration state listener, no longer informing it of
   * registration state changes.
   *
   * @param regStateListener Listener to remove
   */
  @Override
  public synchronized void unregisterRegListener(RegistrationStateListener regStateListener)
  {
    registrationStateListeners.remove(regStateListener);
  }

  @Override
  public void onReturnToCall(Intent intent)
  {
    log.i("onReturnToCall");

    long callID = intent.getLongExtra("com.cysadex.cp.Telkomsel_12501.pjsip.RETURN_TO_CALL", -1);
    callManager.updateCurrentCall(callID, true, false, true);
  }

  @Override
  public void onAnswerCall(Intent intent)
  {
    int activeCallId = intent.getIntExtra("EXTRA_ANSWER_CALL_ID", -1);
    TrackedCall call = callManager.getCall(activeCallId);
    if (call != null && call.getCallState() == Intents.CALL_STATE_CONFIRMED)
    {
      onReturnToCall(intent);
    }
    else
    {
      callManager.switchToCall(activeCallId, false, true);
    }
  }

  @Override
  public void onMergeCalls(Intent intent)
  {
    log.i("onMergeCalls");

    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final int heldCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.HELD_CALL_ID", -1);
    callManager.mergeCalls(activeCallId, heldCallId);
  }

  @Override
  public void onBackgroundCall(Intent intent)
  {
    log.i("onBackgroundCall");

    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final boolean holdBackgrounded =
        intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.call.CALL_TRANSFER", false);

    callManager.backgroundCall(activeCallId, holdBackgrounded);
  }

  @Override
  public void onForegroundCall(Intent intent)
  {
    log.i("onForegroundCall");

    final long returnToCallId = intent.getLongExtra("com.cysadex.cp.Telkomsel_12501.pjsip.RETURN_TO_CALL", -1);
    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final int heldCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.HELD_CALL_ID", -1);
    final int mergedCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MERGED_CALL_ID", -1);

    callManager.updateCurrentCall(returnToCallId,
                                  true,
                                  activeCallId,
                                  heldCallId,
                                  mergedCallId,
                                  false,
                                  false);
  }

  @Override
  public void onHangup(Intent intent)
  {
    log.i("onHangup");

    final int callId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    callManager.hangup(callId);
  }

  @Override
  public void onHangupAllCalls()
  {
    log.i("onHangupAllCalls");
    callManager.hangupAllCalls();
  }

  @Override
  public void onAttendedCallTransfer(Intent intent)
  {
    log.i("onAttendedCallTransfer");

    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final int heldCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.HELD_CALL_ID", -1);
    callManager.attendedCallTransfer(activeCallId, heldCallId);
  }

  @Override
  public void onCallHold(Intent intent)
  {
    log.i("onCallHold");

    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final boolean hold = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_HOLD", false);

    callManager.setCallHold(activeCallId, hold);
  }

  @Override
  public void onMute(Intent intent)
  {
    log.i("onMute");

    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final boolean muted = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MUTE", true);

    callManager.setMute(activeCallId, muted);
  }

  @Override
  public void onUserPresent()
  {
    log.i("onUserPresent reg-state ", registrationState);

    if (registrationState == RegistrationState.FAILED)
    {
      // Try to register again now the user is present
      registerIfReady();
    }
  }

  @Override
  public void onUserNotPresent()
  {
    log.i("onUserNotPresent reg-state ", registrationState);
  }

  @Override
  public void onSwitchToCall(Intent intent)
  {
    final int callId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final boolean dropOthers = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.call.DROP_OTHERS", false);
    TrackedCall call = callManager.getCall(callId);
    boolean isUnanswered = call != null && call.isUnanswered();

    callManager.switchToCall(callId, dropOthers, isUnanswered);
  }

  @Override
  public void onReject(Intent intent)
  {
    final int callId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    callManager.reject(callId);
  }

  @Override
  public void onResolveCalls(Intent intent)
  {
    log.i("onResolveCalls");

    final long returnToCallId = intent.getLongExtra("com.cysadex.cp.Telkomsel_12501.pjsip.RETURN_TO_CALL", -1);
    final int activeCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    final int heldCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.HELD_CALL_ID", -1);
    final int mergedCallId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.MERGED_CALL_ID", -1);

    callManager.updateCurrentCall(returnToCallId,
                                  false,
                                  activeCallId,
                                  heldCallId,
                                  mergedCallId,
                                  false,
                                  false);
  }

  @Override
  public void onMediaButton(Intent intent)
  {
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    log.user("onMediaButton ", event);
    callManager.onMediaButton(event);
  }

  @Override
  public void onContinuePostDial(Intent intent)
  {
    callManager.onContinuePostDial(intent);
  }

  @Override
  public void configure()
  {
    getPJSUA().configure();
  }

  /**
   * Update the PJSUA configuration.
   */
  private void configurePJSIP()
  {
    getPJSUA().setPPSData(mStore.getPPSData());

    getPJSUA().setMetaQRSettings(mStore.isMetaQREnabled(), 0, 0);
  }

  /**
   * Report whether we are on the phone to somebody.
   *
   * @return true if there is an active call
   */
  @Override
  public boolean isActiveCall()
  {
    return callManager != null && callManager.isActiveCall();
  }

  @Override
  public void onPPSDataApplied()
  {
    // callManager is null until onCreate runs. PPS data applied before then is pushed by onCreate
    // instead.
    if (callManager == null)
    {
      // Not yet created, so nothing to do.
      return;
    }

    // If we are currently registered, unregister and then restart
    // registration, which will apply the new PPS config.
    if (registrationState == RegistrationState.ACTIVE)
    {
      getPJSUA().unregister();

      // Do not try again for some time because we are about to re-start anyway
      registrationTimer.cancelScheduled();
    }

    // Go back to registering after PPS download so user is aware
    setRegistrationState(RegistrationStateListener.RegistrationState.ACTIVATING);

    // Push the new configuration
    configurePJSIP();
    getPJSUA().configure();

    // Ask the service to register.
    context.startService(new Intent(context, AppService.class)
            .setAction("com.cysadex.cp.Telkomsel_12501.call.action.REGISTER"));

    // Refresh the stored network view so the change just caused by re-registering is not reported
    // again later.
    checkForConnectivityChange();
  }

  /**
   * Degree of connectivity change. BSSID-only means a new WiFi access point on an otherwise
   * unchanged network.
   */
  private enum ConnectivityChangeType
  {
    NO_CONNECTIVITY_CHANGE,
    CONNECTIVITY_CHANGE_OF_BSSID_ONLY,
    CONNECTIVITY_CHANGE_OF_NETWORK;

    public boolean isChange()
    {
      return this != NO_CONNECTIVITY_CHANGE;
    }
  }

  /**
   * Get the PJSUA instance, fetching it from the context on first use.
   *
   * @return PJSUA instance.
   */
  private PJSUA getPJSUA()
  {
    // Fetched from the context lazily and cached for the life of this manager.
    if (pjsua == null)
    {
      pjsua = context.getPJSUA();
      log.i("Got PJSUA instance");
    }
    return pjsua;
  }

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      LocalBinderInterface binder = (LocalBinderInterface) service;
      accountManagementInterface = binder.getAccountInterface();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
  };

  private AccountManagementInterface accountManagementInterface;
  private TelephonyManager telephonyManager;
  private TimerTask hangUpTask;
  /**
   * Cancelled in onDestroy. A cancelled Timer cannot schedule again; schedule then throws
   * IllegalStateException.
   */
  private final Timer hangUpTimer = new Timer("hangUpTimer");
  /**
   * Runs later on the handler. callManager is set to null in onDestroy, hence the check.
   */
  private final Runnable cellCallRunner = () -> {
      if (callManager != null)
      {
        callManager.onActiveCellCall();
      }
      else
      {
        log.e("Call manager is null - unable to notify it of cell call");
      }
    };
  private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber)
      {
        if (state == TelephonyManager.CALL_STATE_OFFHOOK)
        {
          // Hold calls after a short delay.
          log.i("Hold any call as cell is off-hook");
          // Calls are held 500 ms after the cell call goes off-hook. Any other state before then
          // cancels the pending hold.
          handler.postDelayed(cellCallRunner, 500);
        }
        else
        {
          handler.removeCallbacks(cellCallRunner);
        }

        // When the cell call goes idle, held VoIP calls are resumed.
        if (state == TelephonyManager.CALL_STATE_IDLE)
        {
          // Try to resume any held calls when the cellular call has finished.
          if (callManager == null)
          {
            log.e("Call manager has been destroyed - unable to resume any held calls");
          }
          else
          {
            log.i("Resume any held calls");
            callManager.onInactiveCellCall();
          }
        }
      }
    };

  private WifiManager.WifiLock wifiLock;

  /**
   * Diverts native dialer calls to VoIP over WiFi. This happens only when VoWiFi is enabled,
   * registration is ACTIVE and the network is WiFi.
   */
  private class OutgoingCallReceiver extends MaxMultiBroadcastReceiver
  {
    @Override
    protected IntentFilter getIntentFilter()
    {
      IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
      filter.setPriority(2);
      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Earlier receivers may have rewritten the number. A null result falls back to the raw
      // dialed extra.
      String number = getResultData();
      if (number == null)
      {
        number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        log.i("Native request to call (unformatted) ", number);
      }
      else
      {
        log.i("Native request to call ", number);
      }

      // Numbers the helper marks as native-only always go through the native dialer.
      if (CallHelper.isNativeOnlyNumber(number))
      {
        log.i("Not intercepting an emergency call to ", number);
      }
      else
      {
        NetworkRepository networkRepository = KoinJavaComponent.get(NetworkRepository.class);

        boolean vowifiEnabled = VoWiFiHelper.isVoWiFiEnabled();
        boolean registered = (RegistrationState.ACTIVE == registrationState);
        boolean onWiFi = networkRepository.isNetworkWiFi();

        log.i("Is VoWiFi enabled? ", vowifiEnabled, ", registration state = ", registrationState,
          ", connected to WiFi? ", onWiFi);
        if (vowifiEnabled && registered && onWiFi)
        {
          // Stop the number being passed on to the next broadcast receiver and
          // start a VoIP call over Wi-Fi instead.
          log.i("Intercepting call to ", number);
          // A null result for ACTION_NEW_OUTGOING_CALL cancels the native call, so only the VoIP
          // call is placed.
          setResultData(null);
          KoinJavaComponent.get(CallHelper.class, null, () -> DefinitionParametersKt.parametersOf(context))
              .startCall(number, number, "Native Dialer", false, OutgoingType.VOIP,
                  Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
      }
    }
  }
}
