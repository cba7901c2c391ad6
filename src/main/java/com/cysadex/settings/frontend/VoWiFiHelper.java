package com.cysadex.settings.frontend;

import com.cysadex.common.Constants;

/**
 * Whether the user has turned on VoWiFi (calls from the native dialer placed over Wi-Fi).
 */
public class VoWiFiHelper
{
  private VoWiFiHelper()
  {
  }

  public static boolean isVoWiFiEnabled()
  {
    return Constants.getBoolean(Constants.PREF_VOWIFI, false);
  }
}
