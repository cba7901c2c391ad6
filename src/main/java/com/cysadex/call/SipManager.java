/*
 * The SIP engine's operations as the service calls them: call requests and events, registration
 * and provisioning, PJSUA callbacks, sending instant messages, and teardown. The call handlers
 * that take an Intent, as CallManager shows, read their arguments from its extras.
 */
package com.cysadex.call;

import android.content.Intent;

/**
 * The SIP engine as SipIntentHandler and the rest of the service use it. PJSipManager implements
 * it; onGetPPSConfig and onCommPortalLogin come through its superclass PPSManager.
 */
public interface SipManager
{
  // Calls
  void onIncomingCall(Intent intent);

  void makeCall(Intent intent);

  void onHangup(Intent intent);

  void onReject(Intent intent);

  void onHangupAllCalls();

  void onForegroundCall(Intent intent);

  void onBackgroundCall(Intent intent);

  void onSwitchToCall(Intent intent);

  void onCallHold(Intent intent);

  void onContinuePostDial(Intent intent);

  void onMute(Intent intent);

  void onAnswerCall(Intent intent);

  void onReturnToCall(Intent intent);

  void onResolveCalls(Intent intent);

  void onMergeCalls(Intent intent);

  void onAttendedCallTransfer(Intent intent);

  void onMediaButton(Intent intent);

  /**
   * CallManager calls enterCall when its first call is added and exitCall when its last call is
   * removed.
   */
  void enterCall();

  void exitCall();

  boolean isActiveCall();

  boolean isVideoAllowed();

  void markHasAudio(int callId, boolean hasAudio);

  void cancelAllCallsEvent(CallEvent event);

  void markCallEventHit(int callId, CallEvent event);

  void markAllCallsEventHit(CallEvent event, String logString);

  /**
   * Gives access to the call list and audio routing that sit behind the engine.
   */
  CallManager getCallManager();

  AudioRouteManager getAudioRouteManager();

  // Registration and PPS
  void onRegisterRequest(int retryCount);

  void onUnregisterRequest(boolean clear);

  void onUserNotPresent();

  void onUserPresent();

  void onAccountRemoved(Intent intent);

  void configure();

  void onCommPortalLogin(Intent intent);

  void onGetPPSConfig();

  void registerRegListener(RegistrationStateListener regStateListener);

  void unregisterRegListener(RegistrationStateListener regStateListener);

  boolean isPrimary();

  // Events from PJSUA
  void onTransportFailed();

  void onTransportConnected(Intent intent);

  void onMediaState(Intent intent);

  void onRegState(Intent intent);

  void onCallState(Intent intent);

  void onConnectivityChange();

  int sendIM(byte[] data, String location, String mimeType, String orig, String displayName);

  void onDestroy();
}
