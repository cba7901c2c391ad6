package com.cysadex.common;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Assorted device and account checks.
 */
public class Utils
{
  /**
   * @return true unless the Wi-Fi sleep policy keeps Wi-Fi on while the screen is off
   */
  public static boolean wifiMaySleep(ContentResolver contentResolver)
  {
    int policy = Settings.Global.getInt(contentResolver,
                                        Settings.Global.WIFI_SLEEP_POLICY,
                                        Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    return policy != Settings.Global.WIFI_SLEEP_POLICY_NEVER;
  }

  /**
   * @return the device's ANDROID_ID, or an id made once and stored when there is none
   */
  public static String getClientId(Context context)
  {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (androidId != null)
    {
      return androidId;
    }
    String clientId = Constants.getString("com.cysadex.cp.Telkomsel_12501.ClientId");
    if (clientId == null)
    {
      clientId = UUID.randomUUID().toString();
      Constants.putString("com.cysadex.cp.Telkomsel_12501.ClientId", clientId);
    }
    return clientId;
  }

  /**
   * VoIP is allowed unless CDAP branding switched it off.
   */
  public static boolean isAccountVoipAllowed()
  {
    return Constants.getBoolean(Constants.PREF_CDAP_VOIP_ALLOWED, true);
  }

  public static boolean isNativeVoiceAllowed()
  {
    return Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.NativeVoiceAllowed", false);
  }
}
