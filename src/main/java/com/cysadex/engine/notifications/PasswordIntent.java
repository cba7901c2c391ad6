package com.cysadex.engine.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.frontend.SplashScreenActivity;

/**
 * The "enter your password" prompt per mailbox. While it is raised the start screens make the
 * user sign in again; a notification leads there.
 */
public class PasswordIntent extends MailboxSticky
{
  private static final PasswordIntent instance = new PasswordIntent();

  public static class PasswordEntry extends MailboxSticky.Entry
  {
    public final String username;
    /** True when the password has to be changed rather than entered again. */
    public final boolean changePassword;

    PasswordEntry(long mailboxId, String username, boolean changePassword)
    {
      super(mailboxId);
      this.username = username;
      this.changePassword = changePassword;
    }
  }

  public static PasswordIntent get()
  {
    return instance;
  }

  private PasswordIntent()
  {
    super("com.cysadex.cp.Telkomsel_12501.PASSWORD_REQUIRED");
  }

  public void send(Context context, long mailboxId, String username, boolean changePassword)
  {
    set(context, mailboxId, new PasswordEntry(mailboxId, username, changePassword));

    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        new Intent(context, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "call_channel")
        .setSmallIcon(R.drawable.notify_icon_call_to_pull)
        .setContentTitle(context.getString(R.string.BRAND_NAME))
        .setContentText(context.getString(changePassword ?
            R.string.engine_password_change_required : R.string.engine_password_required))
        .setContentIntent(contentIntent)
        .setAutoCancel(true);
    notificationManager(context).notify(NotificationID.PASSWORD.ordinal(), builder.build());
  }

  /**
   * Clears the prompt after the user has signed in again.
   */
  public void clear(Context context, long mailboxId)
  {
    if (triggered(mailboxId) != null)
    {
      set(context, mailboxId, null);
      notificationManager(context).cancel(NotificationID.PASSWORD.ordinal());
    }
  }

  private static NotificationManager notificationManager(Context context)
  {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
