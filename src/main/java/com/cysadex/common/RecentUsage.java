package com.cysadex.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Details of recent calls kept for problem reports.
 */
public class RecentUsage
{
  /**
   * One "<short call id> RX: <score> TX: <score>" line per call that PJSUA scored.
   */
  public static final List<String> MOS_SCORES = Collections.synchronizedList(new ArrayList<>());

  private static final int SHORT_CALL_ID_LENGTH = 8;

  /**
   * @return the part of a SIP Call-ID before any '@', cut to its first 8 characters
   */
  public static String shortenCallId(String callId)
  {
    if (callId == null)
    {
      return "";
    }
    int at = callId.indexOf('@');
    String id = at >= 0 ? callId.substring(0, at) : callId;
    return id.length() > SHORT_CALL_ID_LENGTH ? id.substring(0, SHORT_CALL_ID_LENGTH) : id;
  }
}
