/*
 * Declares, as plain methods with no shared state, the engine services and factories that the SIP
 * manager calls on, together with destroySipManager. Any rules about instance lifetime or
 * threading come from the implementation, not from this interface.
 */
package com.cysadex.engine;

import com.cysadex.call.NatTracker;
import com.cysadex.call.RegistrationReporter;
import com.cysadex.call.RegistrationTimer;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.notifications.SipStatusNotify;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.vm.frontend.CaptivePortalCheck;

/**
 * The engine's factories and services that the SIP manager uses. Not a Context itself.
 */
public interface EngineContextInterface
{
  RegistrationReporter getRegistrationReporter();

  ToastDisplayer newToastDisplayer();

  NatTracker newNatTracker();

  SipStatusNotify getSipStatusNotify();

  RegistrationTimer newRegistrationTimer();

  void destroySipManager();

  CaptivePortalCheck newCaptivePortalCheck();

  PJSUA getPJSUA();
}
