// Stand-in for us.zoom.sdk.MeetingService of the Zoom meeting SDK (vendor AAR, not served by any registry).
package us.zoom.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The meeting service of an initialised SDK. This stand-in has no meeting engine behind it, so
 * its status never changes from MEETING_STATUS_IDLE and its listeners are never called.
 */
public class MeetingService {
    private final List<MeetingServiceListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(MeetingServiceListener listener) {
        listeners.add(listener);
    }
}
