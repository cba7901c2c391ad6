/*
 * Maps each registration state to the one SIP status notification. FAILED and NO_ACCOUNT post it,
 * each with its own text, and every other state cancels it. Both use the same id, so a new post
 * replaces the earlier one.
 */
package com.cysadex.engine.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.cp.Telkomsel_12501.R;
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
    notificationManager = NotificationChannelManager.notificationManager(context);
  }

  public void registerNotify(RegistrationState state)
  {
    log.i("registerNotify ", state);
    if (state == RegistrationState.FAILED || state == RegistrationState.NO_ACCOUNT)
    {
      // setOnlyAlertOnce keeps repeated posts of a failing state from alerting again while the
      // notification is still shown.
      notificationManager.notify(NotificationID.SIP_STATUS.ordinal(),
          NotificationChannelManager.appNotification(context, state == RegistrationState.FAILED ?
              R.string.engine_sip_status_failed : R.string.engine_sip_status_no_account)
              .setOnlyAlertOnce(true)
              .build());
    }
    else
    {
      clearNotifications();
    }
  }

  public void clearNotifications()
  {
    // Cancelling an id that is not shown does nothing, so this may be called in any state.
    notificationManager.cancel(NotificationID.SIP_STATUS.ordinal());
  }
}
