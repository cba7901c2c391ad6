/*
 * Opens meeting links the way a browser would, by sending VIEW intents to the splash screen of an
 * app hosted by AppHost under Robolectric, and checks which screen or meeting action follows.
 * host.follow() returns text describing what the app started, so tests match keywords in it. The
 * first test depends on order: it joins while signed out, then signs in, and reopens the same link
 * and then a different one. The second test checks the MeetingUtils helpers: reading an id from an
 * intent, formatting ids, and deriving the vanity URL and domain.
 */
package com.cysadex.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.JoinMeetingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingLinksTest {
    private final AppHost host = new AppHost();

    @After
    public void stopEngine() {
        // The Zoom SDK stays between tests: stop this engine's loopers so it no longer answers
        host.service().onDestroy();
    }

    /**
     * Sends a VIEW intent carrying the link to SplashScreenActivity, then returns the descriptions
     * that follow() reports for what the app started in response.
     */
    private List<String> open(String link) throws Exception {
        host.startActivity(new Intent(host.app, SplashScreenActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(link)));
        return host.follow();
    }

    @Test
    public void linksJoinReturnOrLeaveFirst() throws Exception {
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Key", "key");
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Secret", "secret");
        // The MeetingInterface from this binder is used only to check which meeting the engine has
        // joined.
        MeetingInterface meetings = ((LocalBinderInterface) host.service().onBind(null)).getMeetingInterface();

        // Signed out: the join screen, with the name typed in
        open("https://127.0.0.1/j/1234567890");
        // While signed out, the link opens JoinMeetingActivity with the id from the link's /j/
        // path already filled in.
        JoinMeetingActivity join = (JoinMeetingActivity) host.top();
        assertEquals("1234567890", ((EditText) join.findViewById(R.id.join_meeting_id)).getText().toString());
        ((EditText) join.findViewById(R.id.join_meeting_name)).setText("Ann");
        join.findViewById(R.id.join_meeting_join).performClick();
        assertTrue(host.follow().get(0).contains("participant name=Ann"));
        assertTrue(meetings.isInMeeting("1234567890"));

        // After signing in, MainActivity is on top; it is kept so its status line can be checked
        // at the end.
        host.storedSignIn("5551234");
        MainActivity main = (MainActivity) host.top();
        // Opening the link of the current meeting gives RETURN_TO_MEETING. Opening a different id
        // first gives END_CURRENT_MEETING.
        assertTrue(String.join(" ", open("https://127.0.0.1/j/1234567890")).contains("RETURN_TO_MEETING"));
        assertTrue(String.join(" ", open("https://127.0.0.1/j/9876543210")).contains("END_CURRENT_MEETING"));
        // Advancing the main looper by 500 ms runs the posted join of the new meeting, so the next
        // follow() reports JOIN_NEW_MEETING.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(host.follow().get(0).contains("JOIN_NEW_MEETING"));
        assertTrue(meetings.isInMeeting("9876543210"));
        assertEquals(host.app.getString(R.string.main_status_meeting),
                ((TextView) main.findViewById(R.id.main_status)).getText().toString());
    }

    private static String id(String action, String link) {
        return MeetingUtils.getMeetingIdFromIntent(new Intent(action, Uri.parse(link)));
    }

    @Test
    public void meetingIdsAndSettings() {
        // Accepted: http, https and cysadexmeeting links of the form /j/<digits> or
        // join?confno=<digits>. Null comes back for non-digit ids, extra path segments, other
        // schemes, a link without a host, and any action other than VIEW.
        assertEquals("1234567890", id(Intent.ACTION_VIEW, "https://x.com/j/1234567890"));
        assertEquals("123456789", id(Intent.ACTION_VIEW, "http://x.com/join?confno=123456789"));
        assertEquals("42", id(Intent.ACTION_VIEW, "cysadexmeeting://x.com/j/42"));
        assertNull(id(Intent.ACTION_VIEW, "https://x.com/j/12a4"));
        assertNull(id(Intent.ACTION_VIEW, "https://x.com/j/123/4"));
        assertNull(id(Intent.ACTION_VIEW, "ftp://x.com/j/123"));
        assertNull(id(Intent.ACTION_VIEW, "cysadexmeeting:123"));
        assertNull(id(Intent.ACTION_SEND, "https://x.com/j/123"));

        // Digits are grouped 3-3-4 for ten digits, 3-4-4 for eleven and 3-3-3 for nine.
        assertEquals("123-456-7890", MeetingUtils.formatMeetingId("1234567890"));
        assertEquals("123-4567-8901", MeetingUtils.formatMeetingId("12345678901"));
        assertEquals("123-456-789", MeetingUtils.formatMeetingId("123456789"));

        assertEquals("https://127.0.0.1/", MeetingUtils.getVanityUrl());
        assertEquals("127.0.0.1", MeetingUtils.getAppDomain());
        // The VanityUrl option replaces the default; the URL gains a trailing slash and the domain
        // is its host.
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.VanityUrl", "http://meet.example.com");
        assertEquals("http://meet.example.com/", MeetingUtils.getVanityUrl());
        assertEquals("meet.example.com", MeetingUtils.getAppDomain());
    }
}
