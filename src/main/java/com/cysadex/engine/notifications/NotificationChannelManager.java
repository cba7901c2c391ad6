package com.cysadex.engine.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.frontend.SplashScreenActivity;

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

  static NotificationManager notificationManager(Context context)
  {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * A notification on "call_channel" with the app's name as title and the given text, that opens
   * the app when tapped.
   */
  static NotificationCompat.Builder appNotification(Context context, int textId)
  {
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
        new Intent(context, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(context, "call_channel")
        .setSmallIcon(R.drawable.notify_icon_call_to_pull)
        .setContentTitle(context.getString(R.string.BRAND_NAME))
        .setContentText(context.getString(textId))
        .setContentIntent(contentIntent);
  }
}
