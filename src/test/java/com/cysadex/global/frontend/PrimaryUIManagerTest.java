/*
 * Checks the static navigation helpers of PrimaryUIManager: opening the main screen on a chosen
 * tab, choosing the main UI class from stored flags, saving and clearing a default tab, and
 * handing calls to the call service or the call-pull screen. Before each test, the @Before method
 * stores the settings these paths read and builds a plain Activity to act as the caller. AppHost
 * follows the activities that the helpers start and exposes the top activity and the started
 * services, so each test can check what came out.
 */
package com.cysadex.global.frontend;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.AppHost;
import com.cysadex.call.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.main.ui.BrandedBottomNavigation;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrimaryUIManagerTest {
    /**
     * Prefix carried by the app's preference keys, intent extras and actions; the tests append the
     * key name to it, as in P + "MailboxId".
     */
    private static final String P = "com.cysadex.cp.Telkomsel_12501.";
    /**
     * JUnit builds a new test instance for every test method, so each test gets a fresh AppHost.
     */
    private final AppHost host = new AppHost();
    private Activity caller;

    /**
     * Marks the EULA as accepted, the overlay permission as shown and IM as enabled, then builds a
     * bare Activity that only serves as the caller passed to PrimaryUIManager.
     */
    @Before
    public void signedIn() {
        Constants.putBoolean(P + "PrefsEULA", true);
        Constants.putBoolean(P + "OverlayPermDisp", true);
        Constants.putBoolean(Constants.PREF_IM_ENABLED, true);
        caller = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void showTabOpensTheMainScreenOnThatTab() throws Exception {
        // The id that host.mailbox returns must reach MainActivity unchanged as the MailboxId
        // extra.
        long mailboxId = host.mailbox("6505550100");
        PrimaryUIManager.showTab(caller, TabEnum.CHAT, mailboxId, 1);
        // showTab only starts the activity; follow() runs that start, so top() returns the new
        // MainActivity.
        host.follow();

        MainActivity main = (MainActivity) host.top();
        assertEquals(mailboxId, main.getIntent().getLongExtra(P + "MailboxId", 0));
        BrandedBottomNavigation nav = main.findViewById(R.id.main_bottom_navigation);
        // The selected bottom-navigation item must be the tab passed to showTab, found here by its
        // title.
        assertEquals("Chat", nav.getItem(nav.getCurrentItem()).getTitle(main));
    }

    @Test
    public void mainUiDefaultTabAndCalls() throws Exception {
        // With no standalone flag stored, the answer is MainActivity. The settings-only flag is
        // set while the meeting flag is still true, so it takes precedence over it.
        assertEquals(MainActivity.class, PrimaryUIManager.getMainUIClass());
        Constants.putBoolean("standalone accession meeting", true);
        assertEquals(StandaloneMeetingActivity.class, PrimaryUIManager.getMainUIClass());
        Constants.putBoolean(P + "VoWiFiOnlyClient", true);
        assertEquals(StandaloneSettingsActivity.class, PrimaryUIManager.getMainUIClass());

        // Saving and reading back the tab gives the same value, and after clearDefaultTab the
        // getter returns null rather than falling back to some tab.
        PrimaryUIManager.saveDefaultTab(TabEnum.MEETINGS);
        assertEquals(TabEnum.MEETINGS, PrimaryUIManager.getDefaultTab());
        PrimaryUIManager.clearDefaultTab();
        assertNull(PrimaryUIManager.getDefaultTab());

        // returnToCurrentCall starts a service, not an activity. Its intent must carry the
        // RETURN_TO_CALL action and a positive long extra.
        PrimaryUIManager.returnToCurrentCall(caller);
        Intent call = host.shadowApp.getNextStartedService();
        assertEquals(P + "call.action.RETURN_TO_CALL", call.getAction());
        assertTrue(call.getLongExtra(P + "pjsip.RETURN_TO_CALL", 0) > 0);

        // pullCall opens CallPullActivity. Its first content view shows the name and the number on
        // two lines, here "Bob\n6505550199".
        PrimaryUIManager.pullCall(caller, new CallStatus("c1", "6505550199", "Bob", true));
        host.follow();
        assertEquals(CallPullActivity.class, host.top().getClass());
        ViewGroup content = host.top().findViewById(android.R.id.content);
        assertEquals("Bob\n6505550199", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
