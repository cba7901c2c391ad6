package com.cysadex.engine.notifications;

import com.cysadex.common.MailboxId;
import com.cysadex.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Sticky state kept per mailbox in memory: at most one entry for each mailbox, there until it is
 * cleared.
 */
public abstract class MailboxSticky
{
  private static final Logger log = new Logger(MailboxSticky.class);

  public static class Entry
  {
  }

  private final Map<Long, Entry> entries = new HashMap<>();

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
   * Stores the entry for the mailbox, or removes the mailbox's entry when entry is null.
   */
  protected synchronized void set(long mailboxId, Entry entry)
  {
    if (entry == null)
    {
      entries.remove(mailboxId);
    }
    else
    {
      entries.put(mailboxId, entry);
    }
    log.i(getClass().getSimpleName(), " for mailbox ", mailboxId, entry == null ? " cleared" : " raised");
  }
}
