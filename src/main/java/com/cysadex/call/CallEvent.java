package com.cysadex.call;

/**
 * Network events that happened to calls while they were up.
 */
public enum CallEvent
{
  LOST_3G_CONNECTION,
  LOST_WIFI_CONNECTION,
  MOVED_NETWORKS,
  CHANGED_WIFI_ACCESS_POINT
}
