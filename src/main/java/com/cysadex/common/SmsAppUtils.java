package com.cysadex.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;

/**
 * Questions about the default SMS app.
 */
public class SmsAppUtils
{
  public static boolean isDefaultMessagingApp(Context context)
  {
    return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
  }

  /**
   * @return the SMS app to hand the default role back to: the first other app that receives SMS,
   * else null
   */
  public static String getOtherDefaultSmsApp(Context context)
  {
    String ownPackage = context.getPackageName();
    Intent smsDeliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
    for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(smsDeliver, 0))
    {
      if (!ownPackage.equals(info.activityInfo.packageName))
      {
        return info.activityInfo.packageName;
      }
    }
    return null;
  }
}
