// Stand-in for us.zoom.sdk.MeetingService of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The meeting service of an initialised SDK. This stand-in has no meeting server and no meeting
 * screen behind it: a join goes through MEETING_STATUS_CONNECTING to MEETING_STATUS_INMEETING and a
 * leave through MEETING_STATUS_DISCONNECTING to MEETING_STATUS_IDLE, each change told to the
 * listeners on the main thread, as the SDK does.
 */
public class MeetingService {
    private final List<MeetingServiceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MeetingStatus status = MeetingStatus.MEETING_STATUS_IDLE;

    public void addListener(MeetingServiceListener listener) {
        listeners.add(listener);
    }

    public MeetingStatus getMeetingStatus() {
        return status;
    }

    /**
     * @return MEETING_ERROR_SUCCESS when the join has started, or
     * MEETING_ERROR_INCORRECT_MEETING_NUMBER when the meeting number is not all digits
     */
    public int joinMeetingWithParams(Context context, JoinMeetingParams params) {
        if (params.meetingNo == null || !params.meetingNo.matches("\\d+")) {
            return MeetingError.MEETING_ERROR_INCORRECT_MEETING_NUMBER;
        }
        report(MeetingStatus.MEETING_STATUS_CONNECTING);
        report(MeetingStatus.MEETING_STATUS_INMEETING);
        return MeetingError.MEETING_ERROR_SUCCESS;
    }

    public void leaveCurrentMeeting(boolean endMeeting) {
        if (status != MeetingStatus.MEETING_STATUS_IDLE) {
            report(MeetingStatus.MEETING_STATUS_DISCONNECTING);
            report(MeetingStatus.MEETING_STATUS_IDLE);
        }
    }

    /**
     * Brings the meeting screen back to the front (there is none here).
     *
     * @return false when there is no meeting to return to
     */
    public boolean returnToMeeting(Context context) {
        return status == MeetingStatus.MEETING_STATUS_INMEETING;
    }

    /**
     * The status changes at once; the listeners are told on the main thread.
     */
    private void report(MeetingStatus newStatus) {
        status = newStatus;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (MeetingServiceListener listener : listeners) {
                listener.onMeetingStatusChanged(newStatus, MeetingError.MEETING_ERROR_SUCCESS, 0);
            }
        });
    }
}
