/*
 * Serves as the Context handed to the engines and as their factory. It starts one HandlerThread
 * each for SIP, IM and meetings when constructed. The SIP manager is created on demand, and the IM
 * processor, meeting processor and status notifier are created lazily, all guarded by the instance
 * lock. The call-state notifier lives as long as the instance and gets registration changes from
 * each SIP manager created; onDestroy clears it and quits the loopers.
 */
package com.cysadex.engine;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.cysadex.call.CallManager;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.NatTracker;
import com.cysadex.call.PJSipManager;
import com.cysadex.call.RegistrationReporter;
import com.cysadex.call.RegistrationTimer;
import com.cysadex.call.SipManager;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.notifications.CallStateNotifier;
import com.cysadex.engine.notifications.SipStatusNotify;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.XmppImProcessor;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingProcessor;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.RTPLogger;
import com.cysadex.vm.frontend.CaptivePortalCheck;

import org.koin.java.KoinJavaComponent;

/**
 * The engine's Context: wraps AppService, owns one looper each for SIP, IM and meetings, and the
 * SIP manager, IM processor and meeting processor.
 */
public class EngineContext extends ContextWrapper implements EngineContextInterface
{
  private static final Logger log = new Logger(EngineContext.class);

  private final AppService service;
  private final HandlerThread sipThread = new HandlerThread("sip");
  private final HandlerThread imThread = new HandlerThread("im");
  private final HandlerThread meetingThread = new HandlerThread("meeting");

  private PJSipManager sipManager;
  private IMProcessor imProcessor;
  private MeetingProcessor meetingProcessor;
  private SipStatusNotify sipStatusNotify;
  private final CallStateNotifier callStateNotifier;

  public EngineContext(AppService service)
  {
    super(service);
    this.service = service;
    // Started here so the looper getters always have a running thread; HandlerThread.getLooper
    // blocks until its looper is ready.
    sipThread.start();
    imThread.start();
    meetingThread.start();
    callStateNotifier = new CallStateNotifier(this);
  }

  public AppService getService()
  {
    return service;
  }

  public Looper getSipLooper()
  {
    return sipThread.getLooper();
  }

  public Looper getImLooper()
  {
    return imThread.getLooper();
  }

  public Looper getMeetingLooper()
  {
    return meetingThread.getLooper();
  }

  public synchronized SipManager getSipManager()
  {
    return sipManager;
  }

  public synchronized SipManager createSipManager()
  {
    log.i("createSipManager");
    // Kept before onCreate runs, because PJSUA reaches the call manager through getCallManager().
    sipManager = new PJSipManager(this);
    // The manager gets a Handler on the sip looper and a fresh CallManager of its own.
    sipManager.onCreate(new Handler(getSipLooper()), new CallManager(this));
    // Registration changes feed the call-to-pull notifier for as long as this manager lives.
    sipManager.registerRegListener(callStateNotifier::registrationStateChange);
    return sipManager;
  }

  @Override
  public synchronized void destroySipManager()
  {
    log.i("destroySipManager ", sipManager);
    if (sipManager != null)
    {
      // The field is cleared before onDestroy runs, so getSipManager and getCallManager return
      // null during and after teardown.
      PJSipManager manager = sipManager;
      sipManager = null;
      manager.onDestroy();
    }
  }

  public synchronized CallManagerInterface getCallManager()
  {
    // Null when no SIP manager has been created yet or it has been destroyed.
    return sipManager == null ? null : sipManager.getCallManager();
  }

  public synchronized IMProcessor getIMProcessor()
  {
    if (imProcessor == null)
    {
      imProcessor = new XmppImProcessor(this);
    }
    return imProcessor;
  }

  public synchronized void destroyIMProcessor()
  {
    // Only drops the reference; the next getIMProcessor builds a new XmppImProcessor.
    imProcessor = null;
  }

  /**
   * @return the meeting processor, or null when meetings are not allowed
   */
  public synchronized MeetingProcessor getMeetingProcessor()
  {
    // The branding check repeats on each call while no processor exists; once created, the
    // processor is returned without checking again.
    if (meetingProcessor == null && KoinJavaComponent.get(BrandingUtils.class).isMeetingAllowed())
    {
      meetingProcessor = new MeetingProcessor(this);
    }
    return meetingProcessor;
  }

  /**
   * The call-to-pull notification, fed with registration and call states and CALL_STATUS intents.
   */
  public CallStateNotifier getCallStateNotifier()
  {
    return callStateNotifier;
  }

  public RTPLogger getRTPLogger(RTPLogger.Type type)
  {
    // Builds a new logger on each call; so do getRegistrationReporter and the new* methods, while
    // getSipStatusNotify keeps one instance.
    return new RTPLogger(type);
  }

  @Override
  public PJSUA getPJSUA()
  {
    // Goes through PJSUA.getInstance with this context instead of a field held here.
    return PJSUA.getInstance(this);
  }

  @Override
  public RegistrationReporter getRegistrationReporter()
  {
    return new RegistrationReporter();
  }

  @Override
  public ToastDisplayer newToastDisplayer()
  {
    return new ToastDisplayer(this);
  }

  @Override
  public NatTracker newNatTracker()
  {
    return new NatTracker();
  }

  @Override
  public synchronized SipStatusNotify getSipStatusNotify()
  {
    if (sipStatusNotify == null)
    {
      sipStatusNotify = new SipStatusNotify(this);
    }
    return sipStatusNotify;
  }

  @Override
  public RegistrationTimer newRegistrationTimer()
  {
    return new RegistrationTimer(this);
  }

  @Override
  public CaptivePortalCheck newCaptivePortalCheck()
  {
    return new CaptivePortalCheck();
  }

  /**
   * Stops the loopers once the work already queued on them has run.
   */
  public void onDestroy()
  {
    // quitSafely runs messages already due and drops any scheduled for later, so delayed work on
    // these loopers never runs.
    callStateNotifier.clear();
    sipThread.quitSafely();
    imThread.quitSafely();
    meetingThread.quitSafely();
  }
}
