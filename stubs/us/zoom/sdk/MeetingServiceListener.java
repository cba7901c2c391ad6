// Stand-in for us.zoom.sdk.MeetingServiceListener of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

/**
 * Told of every meeting status change.
 */
public interface MeetingServiceListener {
    void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode);
}
