package com.cysadex.pps;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;
import com.cysadex.network.NetworkRepository;
import com.cysadex.pjsip.PPSData;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

import java.io.IOException;

/**
 * Gets the SIP account's provisioning (PPS) data from the PPS server, stores it, keeps it fresh,
 * and tells the subclass through onPPSDataApplied. Runs on the engine's SIP looper, the HTTP
 * fetch too.
 */
public abstract class PPSManager
{
  private static final Logger log = new Logger(PPSManager.class);

  /**
   * Base URL of the PPS server.
   */
  public static final String PREF_PPS_URL = "com.cysadex.cp.Telkomsel_12501.PPSUrl";
  private static final String DEFAULT_PPS_URL = "http://127.0.0.1:8480/pps";

  private static final int REQUEST_CODE_PPS = 3172;
  private static final long PPS_RETRY_DELAY_MS = 60 * 1000L;

  protected final EngineContext context;
  protected final SipStore mStore = KoinJavaComponent.get(SipStore.class);
  protected final NetworkRepository networkRepository =
      KoinJavaComponent.get(NetworkRepository.class);

  /**
   * PPS data older than this is fetched again.
   */
  protected long ppsStalePeriodInMs = 24 * 60 * 60 * 1000L;

  private final Handler ppsHandler;
  private final Intent ppsIntent;

  protected PPSManager(EngineContextInterface context)
  {
    // The engine context is the Context as well.
    this.context = (EngineContext) context;
    ppsHandler = new Handler(this.context.getSipLooper());
    ppsIntent = new Intent(this.context, AppService.class)
        .setAction("com.cysadex.cp.Telkomsel_12501.call.action.GET_PPS_CONFIG");
  }

  /**
   * Called on the SIP looper once new PPS data is stored.
   */
  public abstract void onPPSDataApplied();

  public void onGetPPSConfig()
  {
    getPPSConfig(null);
  }

  /**
   * The user has signed in to CommPortal: keep the username ("auth_user_name"), drop any pending
   * password prompt, and get the PPS data. A "receiver" ResultReceiver in the intent gets 0 once
   * the data is stored, 1 if it could not be fetched.
   */
  public void onCommPortalLogin(Intent intent)
  {
    String username = intent.getStringExtra("auth_user_name");
    log.i("onCommPortalLogin for ", username);
    if (username != null)
    {
      mStore.setCPUsername(username);
    }
    PasswordIntent.get().clear(context, MailboxId.get());
    getPPSConfig(intent.getParcelableExtra("receiver"));
  }

  /**
   * Fetches the PPS data for the stored CommPortal username, as a task of its own on the SIP
   * looper. On success it is stored, a refresh is scheduled and onPPSDataApplied runs; on failure
   * a retry is scheduled.
   *
   * @param receiver gets 0 on success, 1 on failure; may be null
   */
  protected void getPPSConfig(ResultReceiver receiver)
  {
    final String username = mStore.getCPUsername();
    if (username == null)
    {
      log.w("No CP username, so no PPS config to get");
      sendResult(receiver, 1);
      return;
    }

    cancelScheduledPPSConfigRetry();
    log.i("Get PPS config for ", username);
    ppsHandler.post(() -> {
      PPSData data = null;
      try
      {
        data = fetchPPSData(username);
      }
      catch (IOException | JSONException e)
      {
        log.exception("Failed to get PPS config", e);
      }
      onPPSConfigResult(data, receiver);
    });
  }

  /**
   * GETs the user's PPS data, a JSON object with domain, registerTimeout, redirectionToDisplay
   * (LATEST, FIRST or NONE) and sendDeclineOnCallRejection.
   */
  private PPSData fetchPPSData(String username) throws IOException, JSONException
  {
    String url = Constants.getString(PREF_PPS_URL, DEFAULT_PPS_URL)
        + "?user=" + Uri.encode(username);
    JSONObject json = new JSONObject(new GzipHttpClientFactory().get(url));
    PPSData data = new PPSData();
    data.domain = json.optString("domain", null);
    data.registerTimeout = json.optInt("registerTimeout");
    data.redirectionToDisplay =
        PPSData.RedirectionToDisplay.valueOf(json.optString("redirectionToDisplay", "NONE"));
    data.sendDeclineOnCallRejection = json.optBoolean("sendDeclineOnCallRejection");
    return data;
  }

  private void onPPSConfigResult(PPSData data, ResultReceiver receiver)
  {
    if (data == null)
    {
      log.i("Retry PPS config in ", PPS_RETRY_DELAY_MS, " ms");
      context.getService().onDelayedStartCommand(ppsIntent, REQUEST_CODE_PPS, PPS_RETRY_DELAY_MS);
      sendResult(receiver, 1);
      return;
    }

    mStore.setPPSData(data);
    schedulePPSRefresh(data);
    onPPSDataApplied();
    sendResult(receiver, 0);
  }

  /**
   * Schedules fetching the PPS data again once it is ppsStalePeriodInMs old.
   */
  protected void schedulePPSRefresh(PPSData ppsData)
  {
    long delayMs = Math.max(0,
        mStore.getLastPPSUpdateTime() + ppsStalePeriodInMs - System.currentTimeMillis());
    log.i("Refresh PPS config ", ppsData, " in ", delayMs, " ms");
    context.getService().onDelayedStartCommand(ppsIntent, REQUEST_CODE_PPS, delayMs);
  }

  /**
   * Cancels any scheduled PPS refresh or retry, and any fetch not yet started.
   */
  protected void cancelScheduledPPSConfigRetry()
  {
    ppsHandler.removeCallbacksAndMessages(null);
    context.getService().cancelDelayedStartCommand(ppsIntent);
  }

  private static void sendResult(ResultReceiver receiver, int resultCode)
  {
    if (receiver != null)
    {
      receiver.send(resultCode, null);
    }
  }
}
