package com.cysadex.meeting;

/**
 * The meeting state that screens ask the service about.
 */
public interface MeetingInterface {
    /**
     * @return true if the current meeting is the one with this id
     */
    boolean isInMeeting(String meetingId);

    /**
     * @return true if the user is in a meeting
     */
    boolean isInMeeting();

    /**
     * @return true if there is a current meeting
     */
    boolean isCurrentMeeting();
}
