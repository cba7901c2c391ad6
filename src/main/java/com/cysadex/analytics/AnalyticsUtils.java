package com.cysadex.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.cysadex.common.Constants;

/**
 * Values that analytics events carry.
 */
public class AnalyticsUtils
{
  /**
   * @return the SIP Call-ID PJSUA stored for the latest call, or null if there has been none
   */
  public static String getLatestSipCallId()
  {
    return Constants.getString(Constants.PREF_SIP_CALL_ID);
  }

  /**
   * @return the type, subtype and roaming state of the active network; empty when there is none
   */
  public static AnalyticsParams getNetworkParams(Context context)
  {
    AnalyticsParams params = new AnalyticsParams();
    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivityManager.getActiveNetworkInfo();
    if (network != null)
    {
      params.add("type", network.getTypeName())
            .add("subtype", network.getSubtypeName())
            .add("roaming", String.valueOf(network.isRoaming()));
    }
    return params;
  }

  public static String phoneTypeToString(TelephonyManager telephonyManager)
  {
    int phoneType = telephonyManager.getPhoneType();
    switch (phoneType)
    {
      case TelephonyManager.PHONE_TYPE_NONE:
        return "NONE";
      case TelephonyManager.PHONE_TYPE_GSM:
        return "GSM";
      case TelephonyManager.PHONE_TYPE_CDMA:
        return "CDMA";
      case TelephonyManager.PHONE_TYPE_SIP:
        return "SIP";
      default:
        return "UNKNOWN(" + phoneType + ")";
    }
  }
}
