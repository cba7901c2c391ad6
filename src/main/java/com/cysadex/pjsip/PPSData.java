package com.cysadex.pjsip;

/**
 * The SIP settings from PPS provisioning that the engine reads.
 */
public class PPSData
{
  /**
   * Which Diversion header of an incoming call is shown: the latest, the first (oldest) or none.
   */
  public enum RedirectionToDisplay
  {
    LATEST,
    FIRST,
    NONE
  }

  /** Registration expiry to use when the registrar gives none, in seconds. */
  public int registerTimeout;

  /** The SIP domain. */
  public String domain;

  public RedirectionToDisplay redirectionToDisplay;

  /** Reject calls with 603 Decline rather than 486 Busy Here. */
  public boolean sendDeclineOnCallRejection;

  public boolean isValid()
  {
    return domain != null && !domain.isEmpty() && registerTimeout > 0;
  }

  @Override
  public String toString()
  {
    return "PPSData{domain " + domain + ", registerTimeout " + registerTimeout +
           ", redirectionToDisplay " + redirectionToDisplay +
           ", sendDeclineOnCallRejection " + sendDeclineOnCallRejection + "}";
  }
}
