// Stand-in for us.zoom.sdk.MeetingStatus of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

/**
 * The states a meeting goes through.
 */
public enum MeetingStatus {
    MEETING_STATUS_IDLE,
    MEETING_STATUS_CONNECTING,
    MEETING_STATUS_INMEETING,
    MEETING_STATUS_DISCONNECTING
}
