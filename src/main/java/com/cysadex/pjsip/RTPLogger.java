package com.cysadex.pjsip;

import com.cysadex.log.Logger;

/**
 * Logs the metadata of RTP packets of one media type.
 */
public class RTPLogger
{
  private static final Logger log = new Logger(RTPLogger.class);

  public enum Type
  {
    Audio,
    Video
  }

  private final Type type;

  public RTPLogger(Type type)
  {
    this.type = type;
  }

  public void logPacket(boolean rx, int pt, int seq, int ts)
  {
    log.v(type, rx ? " RX" : " TX", " pt ", pt, " seq ", seq, " ts ", ts);
  }
}
