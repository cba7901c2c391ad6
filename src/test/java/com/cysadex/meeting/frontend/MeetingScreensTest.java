/*
 * Exercises the standalone meetings screen end to end, and the code tables in MeetingError and
 * DialOutState. withText and click find views by their visible text or hint rather than by id. The
 * first test runs a full sequence in order: the screen opens with no meeting, a JOIN_NEW_MEETING
 * request to AppService puts a meeting on it, an invite is sent by chat and its link copied, and
 * leaving clears the screen. The second test checks mappings from Zoom codes and how they are
 * shown.
 */
package com.cysadex.meeting.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.common.frontend.MaxToolbar;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.meeting.DialOutState;
import com.cysadex.meeting.MeetingError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeetingScreensTest {
    private final AppHost host = new AppHost();

    @After
    public void stopEngine() {
        // The Zoom SDK stays between tests: stop this engine's loopers so it no longer answers
        host.service().onDestroy();
    }

    /**
     * Searches depth first, checking each view before its children, and returns the first TextView
     * (EditText and Button included) whose text or hint equals the given string. Returns null when
     * nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || text.equals(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        // The instanceof test in the loop condition means a view that is not a ViewGroup skips the
        // loop and falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the view showing the given string resource, then idles the host so that posted work
     * runs before the test goes on. A missing view makes performClick throw NullPointerException.
     */
    private void click(Activity activity, int textResId) throws Exception {
        withText(activity.getWindow().getDecorView(), activity.getString(textResId)).performClick();
        host.idle();
    }

    @Test
    public void standaloneScreenInviteAndCopy() throws Exception {
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Key", "key");
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Secret", "secret");
        // With the SETTINGS tab id, follow() shows that SettingsActivity was started. The screen
        // itself still hosts MeetingsFragment under a MaxToolbar.
        AppCompatActivity screen = (AppCompatActivity) host.startActivity(
                new Intent(host.app, StandaloneMeetingActivity.class).putExtra("com.cysadex.cp.Telkomsel_12501.TabId", TabEnum.SETTINGS));
        assertTrue(String.join(" ", host.follow()).contains("SettingsActivity"));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentHolder) instanceof MeetingsFragment);
        assertTrue(screen.findViewById(R.id.toolbar) instanceof MaxToolbar);
        assertTrue(withText(screen.getWindow().getDecorView(), screen.getString(R.string.meetings_none)).isShown());

        // Starting AppService with JOIN_NEW_MEETING updates the screen already open, which shows
        // the id grouped 3-3-4.
        host.startService(new Intent(host.app, AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_NEW_MEETING").putExtra("meeting id", "1234567890"));
        assertTrue(withText(screen.getWindow().getDecorView(), "In meeting 123-456-7890").isShown());
        click(screen, R.string.meetings_invite);
        host.follow();
        // After follow(), the invite screen started by the invite button is the top activity.
        Activity invite = host.top();

        ((EditText) withText(invite.getWindow().getDecorView(), invite.getString(R.string.invite_chat_address))).setText("bob@x");
        click(invite, R.string.invite_send);
        // Send starts the IM service with SEND_MESSAGE. The recipients are in the "remote jids"
        // array, and EXTRA_TEXT holds a JSON invite with version, HostJoined, meeting kind and id.
        Intent sent = host.shadowApp.getNextStartedService();
        assertEquals("com.cysadex.cp.Telkomsel_12501.im.action.SEND_MESSAGE", sent.getAction());
        assertEquals("bob@x", sent.getStringArrayExtra("remote jids")[0]);
        assertEquals("{\"version\":1,\"HostJoined\":true,\"meeting\":\"Invite\",\"id\":\"1234567890\"}",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // Copy puts the vanity URL plus j/<id> on the clipboard and shows a confirmation toast.
        click(invite, R.string.share_copy);
        host.follow();
        ClipboardManager clipboard = ContextCompat.getSystemService(host.app, ClipboardManager.class);
        assertEquals("https://127.0.0.1/j/1234567890", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.app.getString(R.string.meeting_copy_url_button_clicked), ShadowToast.getTextOfLatestToast());

        // Leaving the meeting returns the fragment to its no-meetings text.
        click(screen, R.string.meetings_leave);
        host.follow();
        assertTrue(withText(screen.getWindow().getDecorView(), screen.getString(R.string.meetings_none)).isShown());
    }

    @Test
    public void errorsAndDialOutStates() {
        // Zoom error 300 maps to invalid options, both 112 and 1006 map to invalid token, 5003
        // maps to timeout, and 1 falls to the generic SDK error.
        assertEquals(MeetingError.INVALID_MEETING_OPTIONS, MeetingError.fromZoomError(300));
        assertEquals(MeetingError.INVALID_TOKEN, MeetingError.fromZoomError(112));
        assertEquals(MeetingError.INVALID_TOKEN, MeetingError.fromZoomError(1006));
        assertEquals(MeetingError.ZOOM_TIMEOUT, MeetingError.fromZoomError(5003));
        assertEquals(MeetingError.ZOOM_SDK_ERROR, MeetingError.fromZoomError(1));
        Context context = host.app;
        MeetingError.ZOOM_TIMEOUT.displayToast(context);
        assertEquals(context.getString(R.string.meeting_error_zoom_timeout), ShadowToast.getTextOfLatestToast());
        // With no active network, displayToast shows the network error instead of the error's own
        // message.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MeetingError.ZOOM_TIMEOUT.displayToast(context);
        assertEquals(context.getString(R.string.ERROR_NETWORK_ERROR), ShadowToast.getTextOfLatestToast());

        // Indexed by Zoom status code from 0 to 17. Codes 1 to 3 all map to IN_PROGRESS, 4 and 13
        // map to BUSY, and 7, 12 and 14 to 17 map to UNKNOWN_ERROR.
        String[] expected = {"IDLE", "IN_PROGRESS", "IN_PROGRESS", "IN_PROGRESS", "BUSY", "UNAVAILABLE", "HANGUP",
            "UNKNOWN_ERROR", "SUCCESS", "TIMEOUT", "CANCELLING", "CANCELLED", "UNKNOWN_ERROR", "BUSY",
            "UNKNOWN_ERROR", "UNKNOWN_ERROR", "UNKNOWN_ERROR", "UNKNOWN_ERROR"};
        for (int code = 0; code < expected.length; code++) {
            assertEquals(expected[code], DialOutState.fromZoomStatusCode(code).name());
        }
        // IDLE has no status text, so callers must handle null. The colours are ARGB ints with
        // full alpha.
        assertNull(DialOutState.IDLE.getStatusText(context));
        assertEquals("The number is busy", DialOutState.BUSY.getStatusText(context));
        assertEquals(0xFFC62828, DialOutState.BUSY.getStatusTextColor(context));
        assertEquals(0xFF2E7D32, DialOutState.SUCCESS.getStatusTextColor(context));
        assertTrue(DialOutState.CANCELLING.isInProgress() && DialOutState.TIMEOUT.isError());
    }
}
