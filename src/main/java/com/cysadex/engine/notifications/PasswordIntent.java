package com.cysadex.engine.notifications;

import android.content.Context;

import com.cysadex.cp.Telkomsel_12501.R;

/**
 * The "enter your password" prompt per mailbox. While it is raised the start screens make the
 * user sign in again; a notification leads there.
 */
public class PasswordIntent extends MailboxSticky
{
  private static final PasswordIntent instance = new PasswordIntent();

  public static PasswordIntent get()
  {
    return instance;
  }

  public void send(Context context, long mailboxId, String username, boolean changePassword)
  {
    set(mailboxId, new Entry());
    NotificationChannelManager.notificationManager(context).notify(NotificationID.PASSWORD.ordinal(),
        NotificationChannelManager.appNotification(context, changePassword ?
            R.string.engine_password_change_required : R.string.engine_password_required)
            .setAutoCancel(true)
            .build());
  }

  /**
   * Clears the prompt after the user has signed in again.
   */
  public void clear(Context context, long mailboxId)
  {
    if (triggered(mailboxId) != null)
    {
      set(mailboxId, null);
      NotificationChannelManager.notificationManager(context).cancel(NotificationID.PASSWORD.ordinal());
    }
  }
}
