package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.vm.exceptions.AccountException;

/**
 * Account and mailbox API on the AppService binder. Mailbox data holds "_id", "number" and
 * "display_name".
 */
public interface AccountManagementInterface
{
  /** @return the current mailbox's display name, or null */
  String getDisplayName();

  /** @return the current mailbox's number, or null when there is no current mailbox */
  String getMailboxNumber();

  boolean getPrimaryPhone();

  boolean isVoipAllowed() throws AccountException;

  boolean isVideoCallAllowed() throws AccountException;

  /** @return the mailbox's data, or null when there is no such mailbox */
  ContentValues getMailboxData(long mailboxId);

  /** @return the current mailbox's data, or null when there is none */
  ContentValues getMailboxData();

  /** @return the current mailbox's data, or null when there is none */
  ContentValues getCurrentMailbox();

  void setCurrentMailbox(long mailboxId);

  void deleteMailbox(long mailboxId);

  /** @return the id of the mailbox with this number, added if it was not stored yet */
  long addMailbox(String number, String displayName);

  void logoutAccount(long mailboxId, String reason);

  void uploadCriticalErrorToSas();
}
