package com.cysadex.call;

/**
 * Told of every change of the SIP registration state.
 */
public interface RegistrationStateListener
{
  enum RegistrationState
  {
    ACTIVE,
    ACTIVATING,
    FAILED,
    INACTIVE,
    NO_ACCOUNT
  }

  void onStateChange(RegistrationState state);
}
