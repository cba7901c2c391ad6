package com.cysadex.analytics;

import com.cysadex.log.Logger;

/**
 * Records named user events (things the user did) and service events (things the app did), with
 * optional key/value data, to the log.
 */
public class AnalyticsAgent
{
  private static final Logger log = new Logger(AnalyticsAgent.class);

  public static void logEvent(String event)
  {
    log.i("User event: ", event);
  }

  public static void logEvent(String event, String key, String value)
  {
    logEvent(event, new AnalyticsParams().add(key, value));
  }

  public static void logEvent(String event, AnalyticsParams params)
  {
    log.i("User event: ", event, " ", params);
  }

  public static void logServiceEvent(String event)
  {
    log.i("Service event: ", event);
  }

  public static void logServiceEvent(String event, String key, boolean value)
  {
    logServiceEvent(event, new AnalyticsParams().add(key, String.valueOf(value)));
  }

  public static void logServiceEvent(String event, AnalyticsParams params)
  {
    log.i("Service event: ", event, " ", params);
  }
}
