package com.cysadex.engine;

import com.cysadex.meeting.MeetingInterface;

/**
 * Implemented by the binder that AppService returns from onBind.
 */
public interface LocalBinderInterface
{
  AccountManagementInterface getAccountInterface();

  /**
   * @return the meeting interface, or null when meetings are not allowed
   */
  MeetingInterface getMeetingInterface();
}
