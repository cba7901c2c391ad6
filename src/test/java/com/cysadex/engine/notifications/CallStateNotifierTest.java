/*
 * Follows the call-elsewhere notification through scripted host.then steps. A stub PPS server
 * supplies config for the signed-in user. A desk-phone status for call c1 shows nothing before
 * login; after login it shows a notification, and tapping it opens the pull screen. Placing a
 * softphone call hides the notification, hanging up brings it back, and joining a meeting hides it
 * again. finally resets ShadowPJSUA even when an assertion fails.
 */
package com.cysadex.engine.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.AppHost;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.Constants;
import com.cysadex.pps.PPSManager;
import com.cysadex.stubs.pjsip.ShadowPJSUA;
import com.cysadex.stubs.server.PpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallStateNotifierTest {

    @Test
    public void callElsewhereShowsUntilASoftphoneCallOrMeeting() throws Exception {
        AppHost host = new AppHost();
        ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        try (PpsServer pps = new PpsServer(0)) {
            // Config is keyed by "+6281", the auth user name used at login below.
            pps.putConfig("+6281", "{\"domain\":\"127.0.0.1\",\"registerTimeout\":600}");
            Constants.putString(PPSManager.PREF_PPS_URL, pps.url());
            // Status received before login is ignored, so there is no notification.
            host.then(".CALL_STATUS,.CallStatus=c1:+6221999:Desk phone");
            assertNull(notifications.getNotification(NotificationID.CALL_STATE.ordinal()));

            // Steps joined by '|' run in order; the same status after login now posts the
            // notification.
            host.then(".call.action.LOGGED_IN,auth_user_name=+6281|.CALL_STATUS,.CallStatus=c1:+6221999:Desk phone");
            notifications.getNotification(NotificationID.CALL_STATE.ordinal()).contentIntent.send();
            host.follow();
            assertEquals(CallPullActivity.class, host.top().getClass());
            TextView text = (TextView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
            // The pull screen shows the label and number from "c1:+6221999:Desk phone" on two
            // lines.
            assertEquals("Desk phone\n+6221999", text.getText().toString());

            host.then("com.cysadex.call.frontend.MakeCallActivity,android.intent.extra.PHONE_NUMBER=+6221555");
            assertNull(notifications.getNotification(NotificationID.CALL_STATE.ordinal()));
            // Hanging up call id 0 brings the notification back because c1 is still active
            // elsewhere.
            host.then(".call.action.HANGUP,.pjsip.CALL_ID=0");
            assertNotNull(notifications.getNotification(NotificationID.CALL_STATE.ordinal()));
            host.then("broadcast:com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE,"
                    + "meeting state=us.zoom.sdk.MeetingStatus.MEETING_STATUS_INMEETING");
            assertNull(notifications.getNotification(NotificationID.CALL_STATE.ordinal()));
        } finally {
            // Reset in finally so that shadow state set here does not carry into other tests.
            ShadowPJSUA.reset();
        }
    }
}
