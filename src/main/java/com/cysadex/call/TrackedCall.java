package com.cysadex.call;

import com.cysadex.common.Intents;
import java.util.EnumSet;
import java.util.Set;

/**
 * The state of one VoIP call, kept by CallManager. Call states are PJSUA's (see
 * PJSUA.callStateToString).
 */
public class TrackedCall
{
  final int callId;
  final String number;
  final boolean incoming;
  private int callState;
  private boolean answered;
  boolean held;
  boolean heldForCellCall;
  boolean rejected;
  /** Post-dial digits still to send (PhoneNumberUtils' "," pause and ";" wait). */
  String postDial;
  private boolean hasAudio;
  final Set<CallEvent> events = EnumSet.noneOf(CallEvent.class);

  TrackedCall(int callId, String number, boolean incoming, int callState)
  {
    this.callId = callId;
    this.number = number;
    this.incoming = incoming;
    this.callState = callState;
  }

  public int getCallState()
  {
    return callState;
  }

  void setCallState(int callState)
  {
    this.callState = callState;
    if (callState == Intents.CALL_STATE_CONFIRMED)
    {
      answered = true;
    }
  }

  /**
   * True for an incoming call that has not been answered yet.
   */
  public boolean isUnanswered()
  {
    return incoming && !answered;
  }

  public void markHasAudio(boolean hasAudio)
  {
    this.hasAudio = hasAudio;
  }

  @Override
  public String toString()
  {
    return "TrackedCall{" + callId + (incoming ? " from " : " to ") + number +
           " state " + callState + (held ? " held" : "") + (hasAudio ? " audio" : "") +
           " events " + events + "}";
  }
}
