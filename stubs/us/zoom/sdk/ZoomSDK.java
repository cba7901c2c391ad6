// Stand-in for us.zoom.sdk.ZoomSDK of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

import android.content.Context;

/**
 * The SDK entry point. This stand-in contacts no server: initialize answers at once, accepting
 * any non-empty app key and secret, and then offers a MeetingService.
 */
public class ZoomSDK {
    private static final ZoomSDK instance = new ZoomSDK();

    private MeetingService meetingService;

    private ZoomSDK() { }

    public static ZoomSDK getInstance() {
        return instance;
    }

    public void initialize(Context context, String appKey, String appSecret, String domain,
                           ZoomSDKInitializeListener listener) {
        boolean valid = appKey != null && !appKey.isEmpty() && appSecret != null && !appSecret.isEmpty();
        if (valid) {
            meetingService = new MeetingService();
        }
        listener.onZoomSDKInitializeResult(
            valid ? ZoomError.ZOOM_ERROR_SUCCESS : ZoomError.ZOOM_ERROR_INVALID_ARGUMENTS, 0);
    }

    public boolean isInitialized() {
        return meetingService != null;
    }

    /**
     * @return the meeting service, or null before a successful initialize
     */
    public MeetingService getMeetingService() {
        return meetingService;
    }
}
