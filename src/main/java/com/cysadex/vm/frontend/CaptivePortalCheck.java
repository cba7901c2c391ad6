package com.cysadex.vm.frontend;

import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a URL that answers 204 with no content. Any other answer (typically a redirect to a
 * sign-in page) means the network is behind a captive portal. Blocks, so not for the main thread.
 */
public class CaptivePortalCheck
{
  private static final Logger log = new Logger(CaptivePortalCheck.class);

  public static final String PREF_PROBE_URL = "com.cysadex.cp.Telkomsel_12501.CaptivePortalProbeUrl";
  private static final String DEFAULT_PROBE_URL = "http://127.0.0.1:8482/generate_204";

  public boolean inPortal()
  {
    String url = Constants.getString(PREF_PROBE_URL, DEFAULT_PROBE_URL);
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      int status = connection.getResponseCode();
      log.i("Captive portal probe ", url, " answered ", status);
      return status != HttpURLConnection.HTTP_NO_CONTENT;
    }
    catch (IOException e)
    {
      // No answer at all tells nothing about a portal.
      log.w("Captive portal probe ", url, " failed: ", e);
      return false;
    }
    finally
    {
      if (connection != null)
      {
        connection.disconnect();
      }
    }
  }
}
