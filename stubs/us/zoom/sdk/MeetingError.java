// Stand-in for us.zoom.sdk.MeetingError of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

/**
 * Result codes of MeetingService.joinMeetingWithParams.
 */
public interface MeetingError {
    int MEETING_ERROR_SUCCESS = 0;
    int MEETING_ERROR_INCORRECT_MEETING_NUMBER = 1;
}
