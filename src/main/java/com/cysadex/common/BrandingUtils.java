package com.cysadex.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.App;
import com.cysadex.log.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Brand and CDAP configuration. Localised values come from the keys CDAP branding stores as
 * "<base>.<locale>" (the device language first, then "default"); brand switches come from their
 * own preference keys. Each getter has a plain default for when nothing is stored.
 */
public class BrandingUtils
{
  private static final Logger log = new Logger(BrandingUtils.class);

  private static final String PREFIX = "com.cysadex.cp.Telkomsel_12501.";

  public boolean isVoWiFiOnlyClient()
  {
    return Constants.getBoolean(PREFIX + "VoWiFiOnlyClient", false);
  }

  /**
   * The text that explains why the user may not use the app (CDAP cdap-unavailable-*.txt).
   */
  public String getAppNotAllowedText()
  {
    String text = getLocalised(Constants.PREF_UNAVAILABLE_TEXT_BASE);
    return text != null ? text : App.getContext().getString(R.string.app_not_allowed_default);
  }

  /**
   * The service provider name from CDAP, or the brand name.
   */
  public String getName()
  {
    String name = getLocalised(Constants.PREF_SPNAME_BASE);
    return name != null ? name : App.getContext().getString(R.string.BRAND_NAME);
  }

  /**
   * @return the CDAP status page URL, or null if CDAP gave none
   */
  public String getStatusUrl()
  {
    return getLocalised(Constants.PREF_STATUS_URL_BASE);
  }

  public boolean useOtpLogin()
  {
    return Constants.getBoolean(PREFIX + "UseOtpLogin", false);
  }

  /**
   * The URI scheme of meeting links that open in this app.
   */
  public String getMeetingScheme()
  {
    return Constants.getString(PREFIX + "MeetingScheme", "cysadexmeeting");
  }

  public String getMeetingAppKey()
  {
    return Constants.getString(PREFIX + "MeetingAppKey", "");
  }

  public String getMeetingAppSecret()
  {
    return Constants.getString(PREFIX + "MeetingAppSecret", "");
  }

  /**
   * The meeting server domain; by default this machine.
   */
  public String getMeetingAppDomain()
  {
    return Constants.getString(PREFIX + "MeetingAppDomain", "127.0.0.1");
  }

  public boolean isCallWaitingAllowed()
  {
    return Constants.getBoolean(PREFIX + "CallWaitingAllowed", true);
  }

  /**
   * The app's version name, for the SIP user agent.
   */
  public String getVersion()
  {
    Context context = App.getContext();
    try
    {
      String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      return version != null ? version : "";
    }
    catch (PackageManager.NameNotFoundException e)
    {
      log.exception("Own package not found", e);
      return "";
    }
  }

  public String getSipUserAgentSuffix()
  {
    return Constants.getString(PREFIX + "SipUserAgentSuffix", "");
  }

  public boolean useSipKeepAlive()
  {
    return Constants.getBoolean(PREFIX + "SipKeepAlive", false);
  }

  public boolean isMeetingAllowed()
  {
    return Constants.getBoolean(PREFIX + "MeetingAllowed", true);
  }

  /**
   * The carrier EULA is needed when CDAP has sent one: a revision above 0 and the file on disk.
   */
  public boolean isCdapEulaRequired()
  {
    return Constants.getInt(Constants.PREF_CARRIER_EULA_REVISION, 0) > 0 && getCdapEulaFile().exists();
  }

  /**
   * The carrier EULA that CDAP branding unzipped into the files directory.
   */
  public String getCdapEulaFilepath()
  {
    return "file://" + getCdapEulaFile().getAbsolutePath();
  }

  public String getAppEulaFilepath()
  {
    return "file:///android_asset/eula.html";
  }

  private File getCdapEulaFile()
  {
    return new File(App.getContext().getFilesDir(), "cdap-eula.html");
  }

  /**
   * @return base.<device language>, else base.default, else null
   */
  private static String getLocalised(String base)
  {
    String value = Constants.getString(base + "." + Locale.getDefault().getLanguage());
    return value != null ? value : Constants.getString(base + ".default");
  }
}
