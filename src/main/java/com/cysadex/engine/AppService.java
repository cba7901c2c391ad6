/*
 * Creates the engine context, the account store and three intent handlers in onCreate. Start
 * commands, connectivity broadcasts and engine callbacks passed to receiveIntent all go through
 * route, which picks handlers by action and queues the intent on each one chosen. Delayed start
 * commands are scheduled with AlarmManager and tracked by intent filter, so a new one replaces an
 * older one. Bound clients reach the account store and meeting processor through the local binder.
 */
package com.cysadex.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.cysadex.call.SipIntentHandler;
import com.cysadex.common.MaxBroadcastReceiver;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.im.IMIntentHandler;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingIntentHandler;
import com.cysadex.meeting.MeetingInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * The engine service. Routes each intent by action to the SIP, IM or meeting handler, each of
 * which runs on its own looper.
 */
public class AppService extends Service
{
  private static final Logger log = new Logger(AppService.class);

  private EngineContext engineContext;
  private SipIntentHandler sipIntentHandler;
  private IMIntentHandler imIntentHandler;
  private MeetingIntentHandler meetingIntentHandler;
  private AccountManagement accountManagement;
  /**
   * Set after startForeground has run, so the notification is posted at most once per service
   * instance.
   */
  private boolean inForeground;

  /**
   * Start commands scheduled with onDelayedStartCommand, by intent filter (extras ignored).
   */
  private final Map<Intent.FilterComparison, PendingIntent> delayedCommands = new HashMap<>();

  /**
   * Usable only within this process, where clients cast it to LocalBinderInterface.
   */
  private final IBinder binder = new LocalBinder();

  /**
   * Network changes reach the engines as CONNECTIVITY_ACTION intents.
   */
  private final MaxBroadcastReceiver connectivityReceiver =
      new MaxBroadcastReceiver(ConnectivityManager.CONNECTIVITY_ACTION)
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Broadcasts carry no start id, so 0 is passed, as in receiveIntent.
      route(intent, 0);
    }
  };

  @Override
  public void onCreate()
  {
    super.onCreate();
    log.i("onCreate");
    NotificationChannelManager.checkIncomingCallNotificationChannel(this);
    engineContext = new EngineContext(this);
    accountManagement = new AccountManagement(this);
    sipIntentHandler = new SipIntentHandler(engineContext);
    imIntentHandler = new IMIntentHandler(engineContext);
    meetingIntentHandler = new MeetingIntentHandler(engineContext);
    // Registered last, after the handlers exist, because each broadcast is routed to them at once;
    // onDestroy unregisters it first.
    connectivityReceiver.register(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    log.i("onStartCommand ", intent, " startId ", startId);
    // With START_STICKY the system may restart the service after killing it and deliver a null
    // intent, which is skipped here.
    if (intent != null)
    {
      // Only REGISTER is sent with startForegroundService (when leaving device idle).
      if ("com.cysadex.cp.Telkomsel_12501.call.action.REGISTER".equals(intent.getAction()))
      {
        startInForeground();
      }
      route(intent, startId);
    }
    return START_STICKY;
  }

  /**
   * Handles an intent from the engine itself (PJSUA callbacks) the same way as a start command.
   */
  public void receiveIntent(Intent intent)
  {
    route(intent, 0);
  }

  private void route(Intent intent, int startId)
  {
    String action = intent.getAction();
    if (action == null)
    {
      log.w("Ignore intent with no action ", intent);
      return;
    }
    // The status of the user's calls on other devices, for the call-to-pull notification.
    if ("com.cysadex.cp.Telkomsel_12501.CALL_STATUS".equals(action))
    {
      engineContext.getCallStateNotifier().evaluate(intent);
      return;
    }

    // An intent may go to several handlers. Example: CONNECTIVITY_ACTION is queued on SIP and on
    // IM, an action with the im prefix goes only to IM, and an action matching no rule is only
    // logged.
    boolean toSip = action.startsWith("com.cysadex.cp.Telkomsel_12501.call")
        || action.startsWith("com.cysadex.cp.Telkomsel_12501.pjsip")
        || "com.cysadex.cp.Telkomsel_12501.AccRemoved".equals(action)
        || "com.cysadex.cp.Telkomsel_12501.TOGGLE_SMS_SIP_CAPABILITY".equals(action)
        || Intent.ACTION_MEDIA_BUTTON.equals(action)
        || Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED.equals(action);
    boolean toIm = action.startsWith("com.cysadex.cp.Telkomsel_12501.im")
        || Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)
        || Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)
        || TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)
        || "com.klinker.android.messaging.MMS_SENT".equals(action);
    boolean toMeeting = action.startsWith("com.cysadex.cp.Telkomsel_12501.meeting");
    // Both the SIP and the IM engine follow connectivity and the user unlocking the phone.
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
        || Intent.ACTION_USER_PRESENT.equals(action))
    {
      toSip = true;
      toIm = true;
    }

    if (toSip)
    {
      sipIntentHandler.queueIntent(intent, startId);
    }
    if (toIm)
    {
      imIntentHandler.queueIntent(intent, startId);
    }
    if (toMeeting)
    {
      meetingIntentHandler.queueIntent(intent, startId);
    }
    if (!toSip && !toIm && !toMeeting)
    {
      log.w("No handler for action ", action);
    }
  }

  /**
   * Starts the intent as a start command after the delay, through AlarmManager. A later call for
   * an intent with the same filter replaces the earlier one.
   */
  public synchronized void onDelayedStartCommand(Intent intent, int requestCode, long delayMs)
  {
    log.i("Delayed start command ", intent.getAction(), " in ", delayMs, " ms");
    // Cancelling first removes any alarm and map entry for a filter-equal intent, so at most one
    // is pending per filter.
    cancelDelayedStartCommand(intent);
    // FLAG_UPDATE_CURRENT writes this intent's extras into a matching existing PendingIntent; the
    // alarm delivers the intent through onStartCommand.
    PendingIntent operation = PendingIntent.getService(this, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    // setAndAllowWhileIdle lets the alarm fire while the device is in Doze, and
    // ELAPSED_REALTIME_WAKEUP wakes it; the delay is counted from now on the clock since boot.
    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + delayMs, operation);
    // The key is a copy, so later changes the caller makes to its intent cannot alter the stored
    // filter.
    delayedCommands.put(new Intent.FilterComparison(new Intent(intent)), operation);
  }

  public synchronized void cancelDelayedStartCommand(Intent intent)
  {
    // Lookup ignores extras, so any intent with the same action, data, type, component and
    // categories cancels the scheduled one.
    PendingIntent operation = delayedCommands.remove(new Intent.FilterComparison(intent));
    if (operation != null)
    {
      log.i("Cancel delayed start command ", intent.getAction());
      ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(operation);
      // Both the alarm and the PendingIntent are cancelled, so neither can still start the
      // command.
      operation.cancel();
    }
  }

  private void startInForeground()
  {
    // startForegroundService exists only from Android O, so below it the service is left as it is.
    if (inForeground || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    {
      return;
    }
    log.i("Start in foreground");
    Notification notification = new NotificationCompat.Builder(this, "call_channel")
        .setSmallIcon(R.drawable.notify_icon_call_to_pull)
        .setContentTitle(getString(R.string.BRAND_NAME))
        .setContentText(getString(R.string.engine_service_running))
        .setOngoing(true)
        .build();
    // The notification id is the enum's ordinal, so reordering NotificationID changes it.
    startForeground(NotificationID.ENGINE_SERVICE.ordinal(), notification);
    inForeground = true;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    log.i("onBind ", intent);
    return binder;
  }

  @Override
  public void onDestroy()
  {
    log.i("onDestroy");
    // Broadcasts stop first so none is routed during teardown; the loopers are quit last, inside
    // engineContext.onDestroy, after IM and SIP are shut down.
    connectivityReceiver.unregister();
    imIntentHandler.onDestroy();
    engineContext.destroySipManager();
    engineContext.onDestroy();
    super.onDestroy();
  }

  private class LocalBinder extends Binder implements LocalBinderInterface
  {
    @Override
    public AccountManagementInterface getAccountInterface()
    {
      return accountManagement;
    }

    @Override
    public MeetingInterface getMeetingInterface()
    {
      // Null when meetings are not allowed for this branding.
      return engineContext.getMeetingProcessor();
    }
  }
}
