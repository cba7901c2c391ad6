package com.cysadex.call;

import java.util.List;

/**
 * The call list as PJSUA sees it.
 */
public interface CallManagerInterface
{
  TrackedCall getCall(int callId);

  boolean isActiveCall();

  List<TrackedCall> getCallList();

  boolean isIncomingCall();
}
