package com.cysadex.call;

import com.cysadex.log.Logger;

/**
 * Keeps the last registration result, which tells of the NAT in front of this device; cleared
 * when the network changes.
 */
public class NatTracker
{
  private static final Logger log = new Logger(NatTracker.class);

  private int lastRegStatus = -1;

  public void onRegResult(int status)
  {
    log.i("Register result ", status);
    lastRegStatus = status;
  }

  public void clear()
  {
    log.i("Clear NAT info, last register result was ", lastRegStatus);
    lastRegStatus = -1;
  }
}
