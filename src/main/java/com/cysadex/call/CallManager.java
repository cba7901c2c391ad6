/*
 * Keeps the list of VoIP calls and drives PJSUA for each one. The PJSUA callbacks add entries
 * (onIncomingCall) and remove them (onCallState on a dead state), while the request methods only
 * ask PJSUA to act, so a hung-up call leaves the list only when its state report arrives. Moving
 * from no calls to one calls SipManager.enterCall, and moving from one call to none calls exitCall
 * and broadcasts that no calls are in progress. Hold flags change only when PJSUA accepts the
 * request, and post-dial digits go out as DTMF once a call is first confirmed.
 */
package com.cysadex.call;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.common.Constants;
import com.cysadex.common.Intents;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.AppBadger;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pps.SipStore;

import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the VoIP calls and drives PJSUA for each one. Runs on the SIP looper; the call list is
 * also read from other threads (PJSUA.isActiveCall).
 */
public class CallManager implements CallManagerInterface
{
  private static final Logger log = new Logger(CallManager.class);

  private final EngineContext context;
  /**
   * A copy-on-write list lets other threads read it safely and lets the loops below hang up or
   * hold calls while they iterate, each loop seeing a snapshot. The order is the order the calls
   * were added, so the last element is the newest call.
   */
  private final List<TrackedCall> calls = new CopyOnWriteArrayList<>();

  public CallManager(EngineContext context)
  {
    this.context = context;
  }

  /**
   * Looks PJSUA up in the engine context on every use rather than holding a reference to it.
   */
  private PJSUA pjsua()
  {
    return context.getPJSUA();
  }

  // Call list

  @Override
  public TrackedCall getCall(int callId)
  {
    // A linear scan by PJSUA call id that returns null for an id that is not tracked.
    for (TrackedCall call : calls)
    {
      if (call.callId == callId)
      {
        return call;
      }
    }
    return null;
  }

  @Override
  public List<TrackedCall> getCallList()
  {
    // A copy, so callers cannot change the tracked list.
    return new ArrayList<>(calls);
  }

  @Override
  public boolean isActiveCall()
  {
    return !calls.isEmpty();
  }

  @Override
  public boolean isIncomingCall()
  {
    for (TrackedCall call : calls)
    {
      if (call.isUnanswered())
      {
        return true;
      }
    }
    return false;
  }

  private void addCall(TrackedCall call)
  {
    log.i("Add ", call);
    calls.add(call);
    // A size of 1 just after adding means this is the first call, so enterCall runs only when the
    // list goes from zero calls to one.
    if (calls.size() == 1)
    {
      context.getSipManager().enterCall();
    }
  }

  private void removeCall(TrackedCall call)
  {
    log.i("Remove ", call);
    calls.remove(call);
    // A missed call is an incoming call that was never confirmed and that the user did not reject.
    // For example, a stored count of 2 becomes 3, is saved, and a broadcast tells listeners of the
    // change.
    if (call.isUnanswered() && !call.rejected)
    {
      int missed = Constants.getInt(AppBadger.PREF_NUM_MISSED_CALLS, 0) + 1;
      log.i("Missed call from ", call.number, ", now ", missed);
      Constants.putInt(AppBadger.PREF_NUM_MISSED_CALLS, missed);
      LocalBroadcastManager.getInstance(context).sendBroadcast(
          new Intent("com.cysadex.cp.Telkomsel_12501.NumMissedCallsChanged"));
    }
    // The extra reports whether the call removed last was rejected.
    if (calls.isEmpty())
    {
      context.getSipManager().exitCall();
      LocalBroadcastManager.getInstance(context).sendBroadcast(
          new Intent("com.cysadex.cp.Telkomsel_12501.pjsip.NoCallsInProgress")
              .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.Rejecting", call.rejected));
    }
  }

  public void onDestroy()
  {
    // PJSUA is destroyed straight after this and takes its calls with it.
    log.i("onDestroy with calls ", calls);
    // The entries are dropped without hangups, missed-call counting or broadcasts.
    calls.clear();
  }

  // Events from PJSUA

  public void onCallState(int callId, int state, int lastStatus, int remoteVideo, Bundle extras)
  {
    TrackedCall call = getCall(callId);
    log.i("Call ", callId, " now ", PJSUA.callStateToString(state), " last status ", lastStatus, " ", call);
    if (call == null)
    {
      return;
    }
    // This is worked out before setCallState overwrites the old state, so it is true only on the
    // move into CONFIRMED, and a repeated CONFIRMED report does not send the post-dial digits
    // again.
    boolean confirmed = state == Intents.CALL_STATE_CONFIRMED && call.getCallState() != Intents.CALL_STATE_CONFIRMED;
    call.setCallState(state);
    // For an untracked id the method has already returned, so the notifier only hears of tracked
    // calls.
    if (!PJSUA.isCallStateAlive(state))
    {
      removeCall(call);
    }
    else if (confirmed)
    {
      sendPostDial(call);
    }
    context.getCallStateNotifier().softphoneCallStateChange(state);
  }

  public void onMediaState(int callId, int dir, int state)
  {
    log.i("Media state of call ", callId, " is ", state, " direction ", dir);
  }

  public void onIncomingCall(Intent intent)
  {
    // If the extra is missing, -1 is used.
    int callId = intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1);
    String number = pjsua().getRemoteNumber(callId);
    log.i("Incoming call ", callId, " from ", number);
    addCall(new TrackedCall(callId, number, true, Intents.CALL_STATE_INCOMING));
    // Tell the caller we are ringing; the user answers through ANSWER_CALL.
    pjsua().answerCallWrapper(callId, 180, null);
  }

  // Requests

  public void makeCall(Intent intent)
  {
    String dialled = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    // This strips the post-dial part. For example, "123,45;6" dials "123" here and keeps ",45;6"
    // as the post-dial digits at the assignment below.
    String number = PhoneNumberUtils.extractNetworkPortion(dialled);
    ResultReceiver resultReceiver = intent.getParcelableExtra("result_receiver");
    // A retry flag drops the location even when one was sent.
    Location location = intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.RetryWithoutLocation", false)
        ? null
        : (Location) intent.getParcelableExtra("com.cysadex.cp.Telkomsel_12501.Location");
    String destination = "sip:" + number + "@" + KoinJavaComponent.get(SipStore.class).getDomain();

    // One-element arrays act as out parameters that PJSUA fills in.
    int[] callId = new int[1];
    String[] sipCallId = new String[1];
    int result = pjsua().makeCall(destination, null, callId, sipCallId, location);
    log.i("makeCall to ", destination, " returned ", result, " call id ", callId[0]);

    // Only a result of 0 adds the call to the list, and the receiver is told in both cases so
    // MakeCallActivity can finish.
    if (result == 0)
    {
      TrackedCall call = new TrackedCall(callId[0], number, false, Intents.CALL_STATE_CALLING);
      call.postDial = PhoneNumberUtils.extractPostDialPortion(dialled);
      addCall(call);
      resultReceiver.send(Intents.MAKE_CALL_SUCCESS, MakeCallActivity.createMakeCallResultBundle(null));
    }
    else
    {
      resultReceiver.send(Intents.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("Call failed " + result));
    }
  }

  public void hangup(int callId)
  {
    log.i("hangup ", callId);
    // The call stays in the list until PJSUA reports a dead state for it through onCallState.
    pjsua().hangupCall(callId);
  }

  public void hangupAllCalls()
  {
    for (TrackedCall call : calls)
    {
      hangup(call.callId);
    }
  }

  public void dropActiveCalls()
  {
    log.i("Dropping all calls ", calls);
    hangupAllCalls();
  }

  public void reject(int callId)
  {
    TrackedCall call = getCall(callId);
    log.i("reject ", call);
    if (call != null)
    {
      // This flag is set before PJSUA is asked, so removeCall does not count the call as missed
      // and reports the rejection in its broadcast.
      call.rejected = true;
    }
    pjsua().rejectCallNotBusy(callId);
  }

  /**
   * Makes callId the current call: the others are hung up (dropOthers) or held, and callId is
   * answered (answer) or taken off hold.
   */
  public void switchToCall(int callId, boolean dropOthers, boolean answer)
  {
    TrackedCall call = getCall(callId);
    log.i("switchToCall ", call, " drop others ", dropOthers, " answer ", answer);
    if (call == null)
    {
      return;
    }
    for (TrackedCall other : calls)
    {
      if (other != call)
      {
        if (dropOthers)
        {
          // With dropOthers, every other call is hung up. Otherwise, only the other calls not
          // already on hold are held.
          hangup(other.callId);
        }
        else if (!other.held)
        {
          setCallHold(other.callId, true);
        }
      }
    }
    // Answering takes precedence: a call that is answered is not also taken off hold here.
    if (answer)
    {
      pjsua().answerCall(callId, null);
    }
    else if (call.held)
    {
      setCallHold(callId, false);
    }
  }

  public void backgroundCall(int callId, boolean hold)
  {
    log.i("backgroundCall ", callId, " hold ", hold);
    // When hold is false, the method does nothing.
    if (hold)
    {
      setCallHold(callId, true);
    }
  }

  public void setCallHold(int callId, boolean hold)
  {
    TrackedCall call = getCall(callId);
    log.i("setCallHold ", call, " ", hold);
    // The held flag follows only the requests that PJSUA accepted.
    if (call != null && pjsua().setHold(callId, hold))
    {
      call.held = hold;
    }
  }

  public void setMute(int callId, boolean mute)
  {
    log.i("setMute ", callId, " ", mute, " returned ", pjsua().setMute(callId, mute));
  }

  public void mergeCalls(int callId1, int callId2)
  {
    log.i("mergeCalls ", callId1, " and ", callId2, " returned ", pjsua().mergeCalls(callId1, callId2));
  }

  public void attendedCallTransfer(int callId, int destCallId)
  {
    log.i("attendedCallTransfer ", callId, " to ", destCallId, " returned ",
          pjsua().attendedCallTransfer(callId, destCallId));
  }

  public void patchAllCalls()
  {
    for (TrackedCall call : calls)
    {
      pjsua().patchCall(call.callId);
    }
  }

  /**
   * A headset button answers a ringing call, otherwise hangs up the latest call.
   */
  public void onMediaButton(KeyEvent event)
  {
    // Only the key-up of the headset hook or play/pause key acts, so one press is not handled
    // twice.
    if (event == null || event.getAction() != KeyEvent.ACTION_UP ||
        (event.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK &&
         event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
    {
      return;
    }
    // The first unanswered call in list order is answered, and the others are held through
    // switchToCall.
    for (TrackedCall call : calls)
    {
      if (call.isUnanswered())
      {
        switchToCall(call.callId, false, true);
        return;
      }
    }
    if (!calls.isEmpty())
    {
      // The last element is the call that was added most recently.
      hangup(calls.get(calls.size() - 1).callId);
    }
  }

  /**
   * Holds every call while a cellular call is off-hook.
   */
  public void onActiveCellCall()
  {
    for (TrackedCall call : calls)
    {
      if (!call.held)
      {
        setCallHold(call.callId, true);
        // This copies held after the request, so the flag is true only when the hold succeeded.
        // Calls that were already on hold stay unmarked and are not resumed later.
        call.heldForCellCall = call.held;
      }
    }
  }

  /**
   * Takes off hold the calls that onActiveCellCall held.
   */
  public void onInactiveCellCall()
  {
    for (TrackedCall call : calls)
    {
      if (call.heldForCellCall)
      {
        // The flag is cleared before the request, even if taking the call off hold then fails.
        call.heldForCellCall = false;
        setCallHold(call.callId, false);
      }
    }
  }

  /**
   * Returns to the current call, the answered one not on hold (else the newest answered one): it
   * is taken off hold and the others held. There is no in-call screen to show, so showCall is
   * only logged.
   */
  public void updateCurrentCall(long returnToCallId, boolean showCall, boolean flag3, boolean flag4)
  {
    TrackedCall current = null;
    for (TrackedCall call : calls)
    {
      // A later answered call replaces the current one while the current one is held. For example,
      // with A held, B not held and C held, the choice is A, then B, then stays B. If every
      // answered call is held, the last one wins.
      if (!call.isUnanswered() && (current == null || current.held))
      {
        current = call;
      }
    }
    updateCurrentCall(returnToCallId, showCall, current == null ? -1 : current.callId, -1, -1, flag3, flag4);
  }

  /**
   * Makes activeCallId (with mergedCallId when the two are merged) the call in the foreground:
   * those are taken off hold and every other answered call is held.
   */
  public void updateCurrentCall(long returnToCallId, boolean showCall, int activeCallId, int heldCallId,
                                int mergedCallId, boolean flag6, boolean flag7)
  {
    log.i("updateCurrentCall ", returnToCallId, " show ", showCall, " active ", activeCallId,
          " held ", heldCallId, " merged ", mergedCallId);
    // Nothing changes unless the chosen call is tracked.
    if (getCall(activeCallId) == null)
    {
      return;
    }
    for (TrackedCall call : calls)
    {
      boolean foreground = call.callId == activeCallId || call.callId == mergedCallId;
      // held equal to foreground marks a call in the wrong state: a foreground call that is held,
      // or a background call that is not. Only those are changed, and unanswered calls are left
      // alone.
      if (!call.isUnanswered() && call.held == foreground)
      {
        setCallHold(call.callId, !foreground);
      }
    }
  }

  /**
   * The user continues dialling after a wait (";") in the number: the next post-dial digits go
   * as DTMF.
   */
  public void onContinuePostDial(Intent intent)
  {
    TrackedCall call = getCall(intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.CALL_ID", -1));
    if (call != null)
    {
      sendPostDial(call);
    }
  }

  /**
   * Sends the post-dial digits up to the next wait and keeps the rest for CONTINUE_POSTDIAL.
   */
  private void sendPostDial(TrackedCall call)
  {
    String postDial = call.postDial;
    if (TextUtils.isEmpty(postDial))
    {
      return;
    }
    // For example, ",45;6" gives wait 3, so "45" is sent now (pauses are removed) and "6" is kept.
    // The next CONTINUE_POSTDIAL sends "6" and sets postDial to null.
    int wait = postDial.indexOf(';');
    String digits = (wait < 0 ? postDial : postDial.substring(0, wait)).replace(",", "");
    call.postDial = wait < 0 ? null : postDial.substring(wait + 1);
    log.i("Post-dial digits ", digits, " on call ", call.callId, ", waiting with ", call.postDial);
    for (char digit : digits.toCharArray())
    {
      // Each digit goes as a separate DTMF request.
      pjsua().sendDTMF(call.callId, String.valueOf(digit));
    }
  }

  // Call events

  public void cancelAllCallsEvent(CallEvent event)
  {
    for (TrackedCall call : calls)
    {
      // Removing an event that a call never had does nothing.
      call.events.remove(event);
    }
  }

  public void markCallEventHit(int callId, CallEvent event)
  {
    TrackedCall call = getCall(callId);
    if (call != null)
    {
      call.events.add(event);
    }
  }

  public void markAllCallsEventHit(CallEvent event, String logString)
  {
    // Logs only when at least one call is affected.
    if (!calls.isEmpty())
    {
      log.i(logString, ": ", event, " on ", calls);
    }
    for (TrackedCall call : calls)
    {
      call.events.add(event);
    }
  }
}
