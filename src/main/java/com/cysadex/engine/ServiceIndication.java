package com.cysadex.engine;

import android.content.Context;
import android.net.Uri;

import com.cysadex.common.Constants;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * One service indication (a named data object of the CommPortal server) for a mailbox. fetch()
 * gets it over HTTP from {CommPortal URL}/line/{mailbox number}/si/{name}, and hands it to
 * processGetData. In the original protocol the response is the object itself; otherwise it is
 * {"objectIdentity": {...}, "data": {...}}.
 */
public abstract class ServiceIndication
{
  private static final Logger log = new Logger(ServiceIndication.class);

  /**
   * Base URL of the CommPortal server.
   */
  public static final String PREF_COMMPORTAL_URL = "com.cysadex.cp.Telkomsel_12501.CommPortalUrl";
  public static final String DEFAULT_COMMPORTAL_URL = "http://127.0.0.1:8481";

  private final String siName;
  protected final Context context;
  protected final long mailboxId;
  protected final String mailboxNumber;

  protected ServiceIndication(String siName, SIParameters parameters)
  {
    this.siName = siName;
    context = parameters.context;
    mailboxId = parameters.mailboxId;
    mailboxNumber = parameters.mailboxNumber;
  }

  protected abstract boolean useOriginalProtocol();

  protected abstract void processGetData(JSONObject data, JSONObject objectIdentity,
                                         boolean lastObject);

  /**
   * Fetches the object and hands it to processGetData. Blocks, so not for the main thread.
   */
  public void fetch() throws IOException, JSONException
  {
    String url = Constants.getString(PREF_COMMPORTAL_URL, DEFAULT_COMMPORTAL_URL)
        + "/line/" + Uri.encode(mailboxNumber) + "/si/" + Uri.encode(siName);
    log.i("Fetch ", siName, " from ", url);

    String body = new GzipHttpClientFactory().get(url);

    JSONObject response = new JSONObject(body);
    if (useOriginalProtocol())
    {
      processGetData(response, null, true);
    }
    else
    {
      processGetData(response.getJSONObject("data"), response.optJSONObject("objectIdentity"),
                     true);
    }
  }
}
