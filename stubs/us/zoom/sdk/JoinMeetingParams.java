// Stand-in for us.zoom.sdk.JoinMeetingParams of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

/**
 * What MeetingService.joinMeetingWithParams joins: the meeting number and the name shown to the
 * other participants.
 */
public class JoinMeetingParams {
    public String meetingNo;
    public String displayName;
}
