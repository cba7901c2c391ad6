package com.cysadex.login.expiration;

import android.content.Context;

import com.cysadex.common.MailboxId;
import com.cysadex.engine.notifications.PasswordIntent;

/**
 * Whether the current mailbox's password is no longer accepted.
 */
public class PasswordExpirationHelper
{
  public PasswordExpirationHelper(Context context)
  {
  }

  /**
   * @return true while the "enter your password" prompt is raised for the current mailbox
   */
  public boolean hasPasswordExpired()
  {
    return PasswordIntent.get().triggered(MailboxId.get()) != null;
  }
}
