/*
 * Keeps one shared instance whose initialize starts the meeting SDK and reports the outcome only
 * through the log. When the SDK already reports itself initialised, it returns at once. Otherwise
 * it passes the application context, the key, secret and domain from MeetingUtils, and a callback
 * that logs success or failure.
 */
package com.cysadex.meeting;

import android.content.Context;

import com.cysadex.log.Logger;

import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;

/**
 * Starts the Zoom meeting SDK with the meeting app key, secret and domain. The meeting processor
 * listens to its meeting service.
 */
public class MeetingSdk {
    private static final Logger log = new Logger(MeetingSdk.class);
    private static final MeetingSdk instance = new MeetingSdk();

    private MeetingSdk() { }

    public static MeetingSdk getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        ZoomSDK sdk = ZoomSDK.getInstance();
        if (sdk.isInitialized()) {
            log.i("Meeting SDK already initialised");
            return;
        }

        // The application context is passed on, not the caller's context, which may be a
        // short-lived Activity.
        Context appContext = context.getApplicationContext();
        String domain = MeetingUtils.getAppDomain();
        log.i("Initialising meeting SDK for domain ", domain);
        // The result reaches only the log; initialize returns nothing, so callers cannot tell
        // whether startup worked.
        sdk.initialize(appContext, MeetingUtils.getAppKey(), MeetingUtils.getAppSecret(), domain,
                       (errorCode, internalErrorCode) -> {
            if (errorCode != ZoomError.ZOOM_ERROR_SUCCESS) {
                log.e("Meeting SDK failed to initialise: ", errorCode, " internal ", internalErrorCode);
                return;
            }

            log.i("Meeting SDK initialised");
        });
    }
}
