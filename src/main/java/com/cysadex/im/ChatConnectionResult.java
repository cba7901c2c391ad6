package com.cysadex.im;

import com.cysadex.cp.Telkomsel_12501.R;

/**
 * The outcome of a chat connection or chat operation. The ordinal is the ResultReceiver result
 * code that IMIntentHandler sends, so the order of the values must not change.
 */
public enum ChatConnectionResult {
  SUCCESS(R.string.chat_signed_in),
  ERROR_BAD_CREDENTIALS(R.string.chat_error_bad_credentials),
  ERROR_UNABLE_TO_CONTACT_SERVER(R.string.chat_error_unable_to_contact_server),
  ERROR_NO_SERVICE(R.string.chat_error_no_service),
  /** Connected, but the server refused the request (for example a group chat or roster change). */
  ERROR_REQUEST_REFUSED(R.string.chat_error_request_refused);

  private final int loggedInErrorResId;

  ChatConnectionResult(int loggedInErrorResId) {
    this.loggedInErrorResId = loggedInErrorResId;
  }

  public boolean isSuccess() {
    return this == SUCCESS;
  }

  /**
   * @return the string shown as a toast when this result comes back for a signed-in user
   */
  public int getLoggedInErrorResId() {
    return loggedInErrorResId;
  }
}
