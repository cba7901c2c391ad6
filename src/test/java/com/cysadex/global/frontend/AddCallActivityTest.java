/*
 * Tests the add-call screen, which has three pages: contacts, call log and dialer. It also covers
 * single-page mode, restoring the chosen tab, contact search and back-key handling. Before each
 * test two contacts are seeded and the computation scheduler is swapped for a TestScheduler, so
 * the search debounce fires only when pass() advances it; afterwards the RxJava hooks are reset.
 * start keeps the newest activity in screen, which tap, backKey and rows act on. rows reads the
 * contacts page through the pager adapter, so it only works when the screen has a pager adapter.
 */
package com.cysadex.global.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cysadex.AppHost;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.main.phone.PhoneFragment;
import com.cysadex.main.ui.BrandedBottomNavigation;
import com.cysadex.util.frontend.NoSwipePager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class AddCallActivityTest {
    /**
     * Expected row text for a contact item: name, two spaces, number.
     */
    private static final String ANN = "Ann Lee  07700900001";
    private static final String BOB = "Bob Ray  07700900002";

    private final AppHost host = new AppHost();
    private final TestScheduler clock = new TestScheduler();
    private Activity screen;

    @Before
    public void contacts() {
        // Ann's trailing '*' makes her appear under favourites as well as under all contacts, as
        // allRows expects.
        host.contacts("Ann Lee:07700900001:*,Bob Ray:07700900002");
        // The search debounce runs on the computation scheduler; this clock moves only when told.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    @Test
    public void addCallScreenShowsContactsCallLogAndDialerPages() throws Exception {
        start(new Intent(host.app, AddCallActivity.class));
        BrandedBottomNavigation navigation = screen.findViewById(R.id.add_call_bottom_navigation);
        AddCallPagerAdapter pages =
                (AddCallPagerAdapter) ((NoSwipePager) screen.findViewById(R.id.add_call_view_pager)).getAdapter();
        assertEquals(3, navigation.getItemsCount());
        assertEquals(allRows(), rows());

        // Page classes in tab-index order 0, 1, 2.
        List<Class<? extends Fragment>> shown = Arrays.asList(
                ContactsListFragment.class, PhoneFragment.class, DialerFragment.class);
        // Visiting 1, 2, 0 checks every tab, leaving tab 0 last; (tab + 1) % 3 names another page
        // that must then be paused, for example 0 when tab is 2.
        for (int tab : new int[] {1, 2, 0}) {
            navigation.getViewAtPosition(tab).performClick();
            host.idle();
            assertEquals(screen.getString(TabEnum.values()[tab].getTabNameResId()),
                    navigation.getItem(tab).getTitle(screen));
            assertTrue(pages.getFragment(shown.get(tab)).isResumed());
            assertFalse(pages.getFragment(shown.get((tab + 1) % 3)).isResumed());
            // The search menu item is visible only on the contacts tab.
            assertEquals(tab == 0, screen.findViewById(R.id.main_menu_search).isShown());
        }

        // An intent naming one tab shows just that page, with no pager and no navigation items.
        Intent single = new Intent(host.app, AddCallActivity.class)
                .putExtra("com.cysadex.cp.Telkomsel_12501.TabId", TabEnum.DIALER);
        start(single);
        // In single-page mode the pager has no adapter and the navigation has no items; the page
        // goes straight into add_call_content.
        assertNull(((NoSwipePager) screen.findViewById(R.id.add_call_view_pager)).getAdapter());
        assertEquals(0, ((BrandedBottomNavigation) screen.findViewById(R.id.add_call_bottom_navigation))
                .getItemsCount());
        Fragment page = ((AddCallActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.add_call_content);
        assertTrue(page instanceof DialerFragment);
        assertTrue(page.getView().isShown());
    }

    @Test
    public void tabToFocusOrSavedIsShownOnceTheServiceConnects() throws Exception {
        start(new Intent(host.app, AddCallActivity.class)
                .putExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus", TabEnum.CALLLOG));
        NoSwipePager pager = screen.findViewById(R.id.add_call_view_pager);
        // CALLLOG focus maps to pager item 1, which is not the contacts tab, so search is hidden.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(screen.findViewById(R.id.main_menu_search).isShown());

        ((BrandedBottomNavigation) screen.findViewById(R.id.add_call_bottom_navigation))
                .getViewAtPosition(2).performClick();
        // Recreating the newest activity checks that the selected tab 2 survives through saved
        // state.
        host.activities.get(host.activities.size() - 1).recreate();
        host.idle();
        // Recreation creates a new activity instance, so screen is refreshed.
        screen = host.top();
        assertEquals(2, ((NoSwipePager) screen.findViewById(R.id.add_call_view_pager)).getCurrentItem());
    }

    @Test
    public void searchListsOnlyMatchingContactsAfterTheDebounce() throws Exception {
        start(new Intent(host.app, AddCallActivity.class));
        List<String> searched = new ArrayList<>();
        ((AddCallActivity) screen).searchObservable().subscribe(searched::add);

        tap(R.id.main_menu_search);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contacts_search_toolbar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.add_call_bottom_navigation).getVisibility());
        assertEquals(Arrays.asList(ANN, BOB), rows());

        EditText text = screen.findViewById(R.id.contacts_search_edit_text);
        // Keystrokes 200 ms apart keep restarting the debounce: "ann" is typed at t=400, the clock
        // reaches 600, then 699 with no emission, and emits at 700, 300 ms after the last
        // keystroke.
        for (String typed : new String[] {"a", "an", "ann"}) {
            text.setText(typed);
            pass(200);
        }
        pass(99);
        assertEquals(Arrays.asList(), searched);
        assertEquals(Arrays.asList(ANN, BOB), rows());
        pass(1);
        assertEquals(Arrays.asList("ann"), searched);
        assertEquals(Arrays.asList(ANN), rows());

        // "0002" matches only Bob's number, so number digits are searched as well as names.
        text.setText("0002");
        pass(300);
        assertEquals(Arrays.asList(BOB), rows());
        text.setText("zed");
        pass(300);
        // With no match the list is empty, section headers included.
        assertEquals(Arrays.asList(), rows());
    }

    private void pass(int millis) {
        // Advances only the test clock, then drains the main looper so the debounced result
        // reaches the list.
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        host.idle();
    }

    @Test
    public void backLeavesSearchFirstThenClosesTheScreen() throws Exception {
        start(new Intent(host.app, AddCallActivity.class));
        View searchBar = screen.findViewById(R.id.contacts_search_toolbar);
        View navigation = screen.findViewById(R.id.add_call_bottom_navigation);

        // Three ways to leave search are tried: back key after a search, the home item, and the
        // search bar's back button. Each must restore the navigation and the full list without
        // finishing the screen.
        for (int way = 0; way < 3; way++) {
            tap(R.id.main_menu_search);
            assertEquals(View.VISIBLE, searchBar.getVisibility());
            if (way == 0) {
                ((EditText) screen.findViewById(R.id.contacts_search_edit_text)).setText("bob");
                pass(300);
                assertEquals(Arrays.asList(BOB), rows());
                backKey();
            } else if (way == 1) {
                shadowOf(screen).clickMenuItem(android.R.id.home);
            } else {
                tap(R.id.contacts_search_back);
            }
            host.idle();
            assertEquals(View.GONE, searchBar.getVisibility());
            assertEquals(View.VISIBLE, navigation.getVisibility());
            assertEquals(allRows(), rows());
            assertFalse(screen.isFinishing());
        }

        // With search closed, back finishes the screen.
        backKey();
        assertTrue(screen.isFinishing());
    }

    private void start(Intent intent) throws Exception {
        screen = host.startActivity(intent);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void backKey() {
        // A full key press is sent as a down event followed by an up event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private List<String> allRows() {
        return Arrays.asList(screen.getString(R.string.contacts_favourites), ANN,
                screen.getString(R.string.contacts_all), ANN, BOB);
    }

    private List<String> rows() {
        NoSwipePager pager = screen.findViewById(R.id.add_call_view_pager);
        ContactsListFragment contacts =
                ((AddCallPagerAdapter) pager.getAdapter()).getFragment(ContactsListFragment.class);
        // The contacts list is the first child of the fragment's view.
        ListView list = (ListView) ((ViewGroup) contacts.getView()).getChildAt(0);
        List<String> rows = new ArrayList<>();
        // Every adapter item is turned into text, including section headers.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }
}
