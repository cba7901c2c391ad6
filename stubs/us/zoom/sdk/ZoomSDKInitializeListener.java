// Stand-in for us.zoom.sdk.ZoomSDKInitializeListener of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

/**
 * Gets the result of ZoomSDK.initialize, a ZoomError code.
 */
public interface ZoomSDKInitializeListener {
    void onZoomSDKInitializeResult(int errorCode, int internalErrorCode);
}
