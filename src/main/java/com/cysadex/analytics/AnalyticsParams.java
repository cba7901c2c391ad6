package com.cysadex.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value data for an analytics event; a value may itself be a nested AnalyticsParams.
 */
public class AnalyticsParams
{
  private final Map<String, Object> params = new LinkedHashMap<>();

  public AnalyticsParams add(String key, String value)
  {
    params.put(key, value);
    return this;
  }

  public AnalyticsParams add(String key, AnalyticsParams value)
  {
    params.put(key, value);
    return this;
  }

  @Override
  public String toString()
  {
    return params.toString();
  }
}
