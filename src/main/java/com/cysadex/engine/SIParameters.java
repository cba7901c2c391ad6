package com.cysadex.engine;

import android.content.Context;

/**
 * What a service indication needs to know about the mailbox it is fetched for.
 */
public class SIParameters
{
  final Context context;
  final long mailboxId;
  final String mailboxNumber;

  public SIParameters(Context context, long mailboxId, String mailboxNumber)
  {
    this.context = context;
    this.mailboxId = mailboxId;
    this.mailboxNumber = mailboxNumber;
  }
}
