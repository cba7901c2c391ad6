/*
 * Writes each SIP message to one file in the app's files directory, through a single instance per
 * process. Each entry has a timestamp, direction, transport and both endpoints. Writes are
 * synchronized on that instance, so messages from different threads do not interleave.
 */
package com.cysadex.pjsip;

import android.content.Context;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the SIP messages sent and received in a file (sip.log in the files directory) for later
 * packet capture. The file starts again once it passes MAX_SIZE.
 */
public class SipLogFile
{
  private static final Logger log = new Logger(SipLogFile.class);

  private static final long MAX_SIZE = 1024 * 1024;

  private static SipLogFile sInstance;

  private final File file;

  private SipLogFile(Context context)
  {
    file = new File(context.getFilesDir(), "sip.log");
  }

  /**
   * The first caller's context fixes the file location; contexts passed in later calls are
   * ignored.
   */
  public static synchronized SipLogFile getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new SipLogFile(context);
    }
    return sInstance;
  }

  public synchronized void logSipMessage(boolean rx, String srcIP, short srcPort, String dstIP, short dstPort,
                                         String sipTransport, String sipMessage)
  {
    // The size is checked before writing, so the file can grow past MAX_SIZE by one message. For
    // example, at 1,048,575 bytes a 2 KB message is still appended, and the next write truncates
    // the file.
    boolean append = file.length() < MAX_SIZE;
    try (Writer writer = new FileWriter(file, append))
    {
      String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
      writer.write(time + (rx ? " RX " : " TX ") + sipTransport + " " + srcIP + ":" + srcPort +
                   " -> " + dstIP + ":" + dstPort + "\n" + sipMessage + "\n\n");
    }
    catch (IOException e)
    {
      // A failed write is logged and the message is dropped; the caller sees no error.
      log.exception("Failed to write SIP log", e);
    }
  }
}
