/*
 * Broadcasts which call manager profile a mailbox now uses, within this process only. Callers take
 * the single instance from get() and call send. Send logs the change and then posts an intent that
 * carries the mailbox id, the mailbox number and the profile name as extras.
 */
package com.cysadex.engine.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.log.Logger;

/**
 * Tells local listeners the call manager profile now in force for a mailbox.
 */
public class CallManagerStatusIntent
{
  private static final Logger log = new Logger(CallManagerStatusIntent.class);
  private static final CallManagerStatusIntent instance = new CallManagerStatusIntent();

  /**
   * A call manager profile, named as in the ICM data.
   */
  public static class CallManagerProfile
  {
    public final String name;

    private CallManagerProfile(String name)
    {
      this.name = name;
    }

    /**
     * Wraps the ICM profile string unchanged. The constructor is private, so this is the only way
     * to build a profile outside CallManagerStatusIntent.
     */
    public static CallManagerProfile fromICM(String icmProfile)
    {
      return new CallManagerProfile(icmProfile);
    }
  }

  public static CallManagerStatusIntent get()
  {
    return instance;
  }

  public void send(Context context, long mailboxId, String mailboxNumber,
                   CallManagerProfile profile)
  {
    log.i("Call manager profile ", profile.name, " for mailbox ", mailboxId);
    Intent intent = new Intent("com.cysadex.cp.Telkomsel_12501.CALL_MANAGER_STATUS")
        .putExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", mailboxId)
        .putExtra("com.cysadex.cp.Telkomsel_12501.MailboxNumber", mailboxNumber)
        .putExtra("com.cysadex.cp.Telkomsel_12501.CallManagerProfileName", profile.name);
    // Local broadcasts reach only receivers registered with LocalBroadcastManager in this process,
    // never manifest receivers.
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }
}
