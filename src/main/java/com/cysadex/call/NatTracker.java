package com.cysadex.call;

import com.cysadex.log.Logger;

/**
 * Keeps what registration results say about the NAT in front of this device; cleared when the
 * network changes.
 */
public class NatTracker
{
  private static final Logger log = new Logger(NatTracker.class);

  private int lastRegStatus = -1;
  private int consecutiveFailures;

  public void onRegResult(int status)
  {
    lastRegStatus = status;
    consecutiveFailures = (status == 200) ? 0 : consecutiveFailures + 1;
    log.i("Register result ", status, ", failures since last success ", consecutiveFailures);
  }

  public void clear()
  {
    log.i("Clear NAT info, last register result was ", lastRegStatus);
    lastRegStatus = -1;
    consecutiveFailures = 0;
  }
}
