package com.cysadex.engine.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.cysadex.cp.Telkomsel_12501.R;

/**
 * Creates the notification channels: "call_channel" for call and engine notifications, and the
 * high-importance channel for incoming calls and meeting invitations.
 */
public class NotificationChannelManager
{
  public static final String notificationIncomingCallChannelId = "incoming_call_channel";

  public static void checkIncomingCallNotificationChannel(Context context)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
    {
      return;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Creating a channel that already exists only updates its name.
    manager.createNotificationChannel(new NotificationChannel(
        "call_channel",
        context.getString(R.string.engine_call_channel_name),
        NotificationManager.IMPORTANCE_DEFAULT));
    manager.createNotificationChannel(new NotificationChannel(
        notificationIncomingCallChannelId,
        context.getString(R.string.engine_incoming_call_channel_name),
        NotificationManager.IMPORTANCE_HIGH));
  }
}
