package com.cysadex.pps;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.common.Constants;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;

/**
 * The SIP account's stored state: CommPortal username, whether the user wants to be registered,
 * and the PPS data with the time it was fetched. Kept in its own preferences file, so clear()
 * removes all of it.
 */
public class SipStore
{
  private static final Logger log = new Logger(SipStore.class);

  private static final String PREFS_NAME = "com.cysadex.cp.Telkomsel_12501.SipStore";
  private static final String KEY_CP_USERNAME = "cp username";
  private static final String KEY_REGISTER = "register";
  private static final String KEY_METAQR_ENABLED = "metaqr enabled";
  private static final String KEY_PPS_UPDATE_TIME = "pps update time";
  private static final String KEY_PPS_DOMAIN = "pps domain";
  private static final String KEY_PPS_REGISTER_TIMEOUT = "pps register timeout";
  private static final String KEY_PPS_REDIRECTION = "pps redirection to display";
  private static final String KEY_PPS_SEND_DECLINE = "pps send decline";

  /** Read from the preferences on first use. */
  private PPSData ppsData;

  private SharedPreferences prefs()
  {
    return App.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public synchronized String getCPUsername()
  {
    return prefs().getString(KEY_CP_USERNAME, null);
  }

  public synchronized void setCPUsername(String username)
  {
    log.i("setCPUsername ", username);
    prefs().edit().putString(KEY_CP_USERNAME, username).apply();
  }

  public synchronized boolean shouldRegister()
  {
    return prefs().getBoolean(KEY_REGISTER, false);
  }

  public synchronized void setRegister(boolean register)
  {
    prefs().edit().putBoolean(KEY_REGISTER, register).apply();
  }

  /**
   * @return the stored PPS data, or null when none has been fetched
   */
  public synchronized PPSData getPPSData()
  {
    SharedPreferences prefs = prefs();
    if (ppsData == null && prefs.contains(KEY_PPS_UPDATE_TIME))
    {
      PPSData data = new PPSData();
      data.domain = prefs.getString(KEY_PPS_DOMAIN, null);
      data.registerTimeout = prefs.getInt(KEY_PPS_REGISTER_TIMEOUT, 0);
      String redirection = prefs.getString(KEY_PPS_REDIRECTION, null);
      data.redirectionToDisplay =
          redirection == null ? null : PPSData.RedirectionToDisplay.valueOf(redirection);
      data.sendDeclineOnCallRejection = prefs.getBoolean(KEY_PPS_SEND_DECLINE, false);
      ppsData = data;
    }
    return ppsData;
  }

  /**
   * Stores newly fetched PPS data and the time of the fetch.
   */
  public synchronized void setPPSData(PPSData data)
  {
    log.i("setPPSData ", data);
    ppsData = data;
    prefs().edit()
        .putLong(KEY_PPS_UPDATE_TIME, System.currentTimeMillis())
        .putString(KEY_PPS_DOMAIN, data.domain)
        .putInt(KEY_PPS_REGISTER_TIMEOUT, data.registerTimeout)
        .putString(KEY_PPS_REDIRECTION,
                   data.redirectionToDisplay == null ? null : data.redirectionToDisplay.name())
        .putBoolean(KEY_PPS_SEND_DECLINE, data.sendDeclineOnCallRejection)
        .apply();
  }

  /**
   * @return the SIP domain from the PPS data, or null when there is none
   */
  public synchronized String getDomain()
  {
    PPSData data = getPPSData();
    return data == null ? null : data.domain;
  }

  /**
   * @return when the PPS data was last fetched (milliseconds since the epoch), 0 if never
   */
  public synchronized long getLastPPSUpdateTime()
  {
    return prefs().getLong(KEY_PPS_UPDATE_TIME, 0);
  }

  public synchronized boolean isMetaQREnabled()
  {
    return prefs().getBoolean(KEY_METAQR_ENABLED, false);
  }

  /**
   * @return whether the user allows VoIP over mobile data (the 3G calls setting, on by default)
   */
  public boolean isCellVoipAllowed()
  {
    return Constants.getBoolean(Constants.PREF_SETTINGS_3G_CALLS, true);
  }

  /**
   * Forgets the account: username, registration wish and PPS data.
   */
  public synchronized void clear()
  {
    log.i("clear");
    ppsData = null;
    prefs().edit().clear().apply();
  }
}
