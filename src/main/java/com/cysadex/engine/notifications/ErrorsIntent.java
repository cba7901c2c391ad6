/*
 * Keeps one combined error entry per mailbox in the MailboxSticky map: the user whose registration
 * failed and a captive portal flag. Each raise or clear reads the current entry, keeps the other
 * field as it was and writes a new entry through update. Update removes the mailbox when neither
 * error remains. Captive portal changes also post or cancel a system notification under one fixed
 * id shared by all mailboxes.
 */
package com.cysadex.engine.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Intents;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.frontend.PrimaryUIManager;

/**
 * Service errors per mailbox: the registration (CFS) error and the captive portal.
 * The captive portal is also a notification that opens the main screen to check it again.
 */
public class ErrorsIntent extends MailboxSticky
{
  private static final ErrorsIntent instance = new ErrorsIntent();

  public static class ErrorsMailbox extends MailboxSticky.Entry
  {
    /** The user whose registration failed, or null when there is no registration error. */
    private final String registrationErrorUser;
    private final boolean captivePortal;

    ErrorsMailbox(String registrationErrorUser, boolean captivePortal)
    {
      this.registrationErrorUser = registrationErrorUser;
      this.captivePortal = captivePortal;
    }

    /** Nothing in this app raises an EAS error. */
    public boolean isEasError()
    {
      return false;
    }
  }

  public static ErrorsIntent get()
  {
    return instance;
  }

  public void raiseRegistrationError(Context context, long mailboxId, String userName)
  {
    // Raising again replaces the stored user name, while the captive portal flag carries over from
    // the old entry.
    ErrorsMailbox old = current(mailboxId);
    update(mailboxId, userName, old != null && old.captivePortal);
  }

  /** Clears the registration error. */
  public void clearCFSError(Context context, long mailboxId)
  {
    ErrorsMailbox old = current(mailboxId);
    // With no entry, or no registration error, there is nothing to clear, so nothing is written
    // and nothing is logged.
    if (old != null && old.registrationErrorUser != null)
    {
      update(mailboxId, null, old.captivePortal);
    }
  }

  public void raiseCaptivePortal(Context context, long mailboxId, String userName)
  {
    ErrorsMailbox old = current(mailboxId);
    update(mailboxId, old == null ? null : old.registrationErrorUser, true);
    // A tap opens the main UI class with the captive portal extra. With request code 0 and
    // FLAG_UPDATE_CURRENT, a later raise updates the same PendingIntent's extras instead of making
    // a second one.
    PendingIntent check = PendingIntent.getActivity(context, 0,
        new Intent(context, PrimaryUIManager.getMainUIClass())
            .putExtra(Intents.EXTRA_CAPTIVE_PORTAL, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationChannelManager.notificationManager(context).notify(NotificationID.CAPTIVE_PORTAL.ordinal(),
        NotificationChannelManager.appNotification(context, R.string.engine_captive_portal)
            .setContentIntent(check)
            .setAutoCancel(true)
            .build());
  }

  public void clearCaptivePortal(Context context, long mailboxId)
  {
    ErrorsMailbox old = current(mailboxId);
    if (old != null && old.captivePortal)
    {
      update(mailboxId, old.registrationErrorUser, false);
      // One id serves every mailbox, so this cancels the single captive portal notification.
      NotificationChannelManager.notificationManager(context).cancel(NotificationID.CAPTIVE_PORTAL.ordinal());
    }
  }

  private ErrorsMailbox current(long mailboxId)
  {
    return (ErrorsMailbox) triggered(mailboxId);
  }

  private void update(long mailboxId, String registrationErrorUser, boolean captivePortal)
  {
    // Example: clearing the portal when there is no registration error gives (null, false), so the
    // mailbox's entry is removed rather than kept empty.
    boolean any = registrationErrorUser != null || captivePortal;
    set(mailboxId, any ? new ErrorsMailbox(registrationErrorUser, captivePortal) : null);
  }
}
