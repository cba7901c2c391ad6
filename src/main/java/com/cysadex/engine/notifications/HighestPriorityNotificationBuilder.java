/*
 * Marks a caller's builder as a maximum-priority call notification with a heads-up full-screen
 * intent. The builder is changed in place, and the caller still builds and posts it.
 */
package com.cysadex.engine.notifications;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

/**
 * Makes a notification ring through like an incoming call.
 */
public class HighestPriorityNotificationBuilder
{
  public static void makeNotificationHighestPriority(NotificationCompat.Builder builder,
                                                     PendingIntent fullScreenIntent)
  {
    builder.setPriority(NotificationCompat.PRIORITY_MAX)
           .setCategory(NotificationCompat.CATEGORY_CALL)
           .setFullScreenIntent(fullScreenIntent, true);
  }
}
