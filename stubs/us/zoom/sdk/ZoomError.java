// Stand-in for us.zoom.sdk.ZoomError of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

/**
 * Result codes of ZoomSDK.initialize.
 */
public interface ZoomError {
    int ZOOM_ERROR_SUCCESS = 0;
    int ZOOM_ERROR_INVALID_ARGUMENTS = 1;
}
