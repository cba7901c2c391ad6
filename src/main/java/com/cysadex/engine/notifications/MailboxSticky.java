package com.cysadex.engine.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.MailboxId;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sticky state kept per mailbox in memory: at most one entry for each mailbox, there until it is
 * cleared. Each change is told to local listeners with the subclass's action and the mailbox id.
 */
public abstract class MailboxSticky
{
  private static final Logger log = new Logger(MailboxSticky.class);

  public static class Entry
  {
    public final long mailboxId;

    public Entry(long mailboxId)
    {
      this.mailboxId = mailboxId;
    }
  }

  private final String action;
  private final Map<Long, Entry> entries = new HashMap<>();

  protected MailboxSticky(String action)
  {
    this.action = action;
  }

  /**
   * @return the entry for the mailbox, or null when nothing is raised for it
   */
  public synchronized Entry triggered(long mailboxId)
  {
    return entries.get(mailboxId);
  }

  /**
   * @return the entry for the current mailbox, or null
   */
  public Entry triggered()
  {
    return triggered(MailboxId.get());
  }

  /**
   * Stores the entry for its mailbox, or removes the mailbox's entry when entry is null.
   */
  protected void set(Context context, long mailboxId, Entry entry)
  {
    synchronized (this)
    {
      if (entry == null)
      {
        entries.remove(mailboxId);
      }
      else
      {
        entries.put(mailboxId, entry);
      }
    }
    log.i(action, " for mailbox ", mailboxId, entry == null ? " cleared" : " raised");
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent(action).putExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", mailboxId));
  }
}
