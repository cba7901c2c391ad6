/*
 * Turns each step of SIP registration into a log line. Only the registrar's result is judged:
 * status 200 is logged as success, and anything else is logged as a warning.
 */
package com.cysadex.call;

import com.cysadex.log.Logger;

/**
 * Logs the SIP registration lifecycle: requests, the return codes of the PJSUA calls and the
 * registrar's results.
 */
public class RegistrationReporter
{
  private static final Logger log = new Logger(RegistrationReporter.class);

  public void serviceStarted()
  {
    log.i("SIP service started");
  }

  public void serviceStopped()
  {
    log.i("SIP service stopped");
  }

  public void registerRequested()
  {
    log.i("Register requested");
  }

  public void deregisterRequested()
  {
    log.i("Deregister requested");
  }

  public void registerReturnStatus(int status)
  {
    log.i("Register returned ", status);
  }

  public void unregisterReturnStatus(int status)
  {
    log.i("Unregister returned ", status);
  }

  public void stopRegisteringReturnStatus(int status)
  {
    log.i("Stop registering returned ", status);
  }

  /**
   * 200 is the SIP OK response, and proxyIndex names the proxy that carried the request.
   */
  public void registerResult(int status, int proxyIndex)
  {
    if (status == 200)
    {
      log.i("Registered through proxy ", proxyIndex);
    }
    else
    {
      log.w("Register failed with ", status, " through proxy ", proxyIndex);
    }
  }

  public void transportFailure()
  {
    log.w("Transport failure");
  }

  public void connectivityChange()
  {
    log.i("Connectivity change");
  }
}
