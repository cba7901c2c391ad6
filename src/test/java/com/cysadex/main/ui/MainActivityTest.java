/*
 * Checks MainActivity's bottom navigation and status line for an account signed in before each
 * test. start() opens MainActivity with the given extras, titles() reads the tab titles in order,
 * and shown() returns the fragment class in the main container. One test walks every tab, checks
 * that the last one is remembered as the default, then drops the mailbox and reopens. The other
 * sends local and app-wide broadcasts, checks the status text they produce, and checks that the
 * meeting receivers are unregistered after the activity is destroyed.
 */
package com.cysadex.main.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMChatSignInFragment;
import com.cysadex.main.phone.PhoneFragment;
import com.cysadex.meeting.frontend.MeetingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import us.zoom.sdk.MeetingStatus;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String P = "com.cysadex.cp.Telkomsel_12501.";
    private final AppHost host = new AppHost();

    @Before
    public void signedIn() {
        host.signedIn("6505550100");
    }

    private MainActivity start(Intent intent) throws Exception {
        // setClass fills in the target, so callers pass only the extras.
        return (MainActivity) host.startActivity(intent.setClass(host.app, MainActivity.class));
    }

    private static List<String> titles(MainActivity main) {
        BrandedBottomNavigation nav = main.findViewById(R.id.main_bottom_navigation);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < nav.getItemsCount(); i++) {
            titles.add(nav.getItem(i).getTitle(main));
        }
        return titles;
    }

    private static Class<?> shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getClass();
    }

    @Test
    public void bottomNavigationShowsTheTabsTheAccountSupports() throws Exception {
        Constants.putBoolean(Constants.PREF_IM_ENABLED, true);
        // INBOX is requested as the tab, and in this account's tab list the item at index 1,
        // Phone, is the one selected.
        MainActivity main = start(new Intent().putExtra(P + "TabId", TabEnum.INBOX));
        BrandedBottomNavigation nav = main.findViewById(R.id.main_bottom_navigation);
        assertEquals("[Contacts, Phone, Chat, Meetings]", titles(main).toString());
        assertEquals(ContextCompat.getColor(main, R.color.BRAND_TAB_BAR_ACTIVE_ITEM_COLOR), nav.getAccentColor());
        assertEquals(1, nav.getCurrentItem());
        assertEquals(PhoneFragment.class, shown(main));

        // The expected fragments follow the order of the titles asserted above.
        Class<?>[] fragments = {ContactsListFragment.class, PhoneFragment.class, IMChatSignInFragment.class,
                MeetingsFragment.class};
        for (int i = 0; i < fragments.length; i++) {
            nav.setCurrentItem(i);
            host.idle();
            assertEquals(fragments[i], shown(main));
        }
        // Selecting tabs in turn saves the last one shown, MEETINGS, as the default.
        assertEquals(TabEnum.MEETINGS, PrimaryUIManager.getDefaultTab());

        // Without a voicemail mailbox only the call log is left; the last tab shown opens.
        host.account().setCurrentMailbox(MailboxId.LOGGED_OUT);
        // With no TabId extra, the remembered default tab decides which fragment opens.
        main = start(new Intent());
        assertEquals("[Contacts, Call History, Chat, Meetings]", titles(main).toString());
        assertEquals(MeetingsFragment.class, shown(main));
    }

    @Test
    public void statusLineFollowsWorkAndMeetings() throws Exception {
        MainActivity main = start(new Intent());
        TextView status = main.findViewById(R.id.main_status);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(host.app);

        // Categories "true,false" show "Updating…"; an empty list afterwards hides the status
        // line.
        local.sendBroadcast(new Intent(P + "DOING_WORK").putExtra(P + "WorkItemCategories", "true,false"));
        host.idle();
        assertEquals("Updating…", status.getText().toString());
        local.sendBroadcast(new Intent(P + "DOING_WORK").putExtra(P + "WorkItemCategories", ""));
        host.idle();
        assertEquals(View.GONE, status.getVisibility());

        // The meeting broadcasts go through the app rather than LocalBroadcastManager. The two
        // states are shown together, one per line.
        host.app.sendBroadcast(new Intent(P + "meeting.action.MEETING_STATE_CHANGE")
                .putExtra("meeting state", MeetingStatus.MEETING_STATUS_INMEETING));
        host.app.sendBroadcast(new Intent(P + "meeting.action.MEETING_WAITING")
                .putExtra("com.cysadex.cp.Telkomsel_12501meeting is waiting", true));
        host.idle();
        assertEquals("Meeting in progress\nA meeting is waiting", status.getText().toString());

        // Destroying the activity must unregister both meeting receivers from the app.
        host.activities.get(0).pause().stop().destroy();
        assertFalse(host.shadowApp.getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof MeetingsStateReceiver
                        || r.broadcastReceiver instanceof MeetingsWaitingReceiver));
    }
}
