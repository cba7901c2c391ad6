package com.cysadex.engine.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.log.Logger;

/**
 * Tells the user, with a notification, while calls cannot be received because SIP registration
 * failed or there is no SIP account.
 */
public class SipStatusNotify
{
  private static final Logger log = new Logger(SipStatusNotify.class);

  private final Context context;
  private final NotificationManager notificationManager;

  public SipStatusNotify(Context context)
  {
    this.context = context;
    notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public void registerNotify(RegistrationState state)
  {
    log.i("registerNotify ", state);
    if (state == RegistrationState.FAILED || state == RegistrationState.NO_ACCOUNT)
    {
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
          new Intent(context, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call_channel")
          .setSmallIcon(R.drawable.notify_icon_call_to_pull)
          .setContentTitle(context.getString(R.string.BRAND_NAME))
          .setContentText(context.getString(state == RegistrationState.FAILED ?
              R.string.engine_sip_status_failed : R.string.engine_sip_status_no_account))
          .setContentIntent(contentIntent)
          .setOnlyAlertOnce(true);
      notificationManager.notify(NotificationID.SIP_STATUS.ordinal(), builder.build());
    }
    else
    {
      clearNotifications();
    }
  }

  public void clearNotifications()
  {
    notificationManager.cancel(NotificationID.SIP_STATUS.ordinal());
  }
}
