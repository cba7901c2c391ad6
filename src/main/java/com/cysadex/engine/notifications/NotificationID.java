package com.cysadex.engine.notifications;

/**
 * Notification ids: each constant's ordinal is the id it is posted with. MeetingUtils uses 200
 * and 201, far above these.
 */
public enum NotificationID
{
  CALL_STATE,
  ENGINE_SERVICE,
  SIP_STATUS,
  PASSWORD,
  CAPTIVE_PORTAL
}
