/*
 * Hosts a tabbed screen with contacts, call log and dialer pages in a non-swiping pager driven by
 * a bottom navigation bar, plus a contact search mode in the toolbar. onCreate only decides which
 * tab to show, from intent extras, saved state or the subclass default, and stores it in
 * tabToDisplayWhenReady. The pager, toolbar and navigation are built and the tab applied in
 * onServiceConnected, once accountInterface is available to check whether that tab is supported.
 * Search text is debounced and republished through a subject that subscribers read through
 * searchObservable. Lifecycle and key events are passed on to a TabHelper.
 */
package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.cysadex.common.android.InputMethod;
import com.cysadex.common.frontend.LoadingSpinnerReceiver;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.Searchable;
import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.BrandedBottomNavigation;
import com.cysadex.util.frontend.NoSwipePager;
import com.cysadex.vm.exceptions.AccountException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Host activity for the Add Call screen, and searching functionality
 */
public abstract class AbstractTabActivity extends LoggedInActivity
                                          implements Searchable,
                                                     Observer
{
    private static final Logger log = new Logger(AbstractTabActivity.class);
    protected Fragment mCurrentFragment;
    /**
     * Tab last selected in the bottom navigation; it is saved in onSaveInstanceState and handed to
     * TabHelper on resume.
     */
    protected TabEnum mCurrentTab;
    protected TabHelper mHelper;
    private LoadingSpinnerReceiver loadingSpinnerReceiver;
    private NoSwipePager viewPager;
    private Toolbar toolbar;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Relays debounced search text from the edit text to subscribers of searchObservable; it keeps
     * no last value, so a subscriber only sees text emitted after it subscribes.
     */
    private final PublishSubject<String> searchSubject = PublishSubject.create();

    private ImageView searchIcon;

    @BindView(R.id.add_call_bottom_navigation)
    BrandedBottomNavigation bottomNavigation;
    @BindView(R.id.contacts_search_toolbar)
    LinearLayout contactsSearchToolbar;
    @BindView(R.id.contacts_search_edit_text)
    EditText contactsSearchEditText;

    /**
     * True only when the intent names a single tab; then no pager adapter, toolbar title or bottom
     * navigation is set up, and that tab's page fills the content frame instead.
     */
    protected boolean showSingleTab;
    /**
     * Tab chosen in onCreate and applied in onServiceConnected, which replaces it with the branded
     * default if it is null or unsupported.
     */
    private TabEnum tabToDisplayWhenReady;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mHelper = new TabHelper(this);

        // If the window doesn't have an indeterminate progress indicator, request
        // one before calling super.onCreate().
        if (!getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS))
        {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }

        super.onCreate(savedInstanceState);

        loadingSpinnerReceiver = new LoadingSpinnerReceiver(this);
        loadingSpinnerReceiver.register();

        setContentView(R.layout.tab_content_frame);
        // Binding has to follow setContentView so the views exist, and precede searchDisposable,
        // which subscribes to contactsSearchEditText.
        ButterKnife.bind(this);
        viewPager = findViewById(R.id.add_call_view_pager);
        toolbar = findViewById(R.id.add_call_toolbar);
        searchIcon = toolbar.findViewById(R.id.main_menu_search);
        setSupportActionBar(toolbar);

        compositeDisposable.add(searchDisposable());
        Intent intent = getIntent();
        tabToDisplayWhenReady = null;
        showSingleTab = false;

        // If no tab is defined in the intent, use the last tab that was being displayed (that will
        // be supplied if onCreate was called due to the app being killed in the background by
        // Android). Otherwise the default tab is displayed
        if (intent.hasExtra("com.cysadex.cp.Telkomsel_12501.TabId"))
        {
            // A TabId extra takes precedence over every other source and switches the screen to
            // single-tab mode.
            TabEnum tab = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabId");
            log.i("Tab to open ", tab, " retrieved from intent extras");
            tabToDisplayWhenReady = tab;
            showSingleTab = true;
        }
        else if (intent.hasExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus"))
        {
            TabEnum tab = (TabEnum) intent.getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus");
            log.i("Tab to focus ", tab, " retrieved from intent extras");
            // Removing the focus extra means it is acted on once; the same key checked in onResume
            // is then absent for this launch.
            intent.removeExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus");
            tabToDisplayWhenReady = tab;
        }
        else if ((savedInstanceState != null) && (savedInstanceState.containsKey("current_tab")))
        {
            // Reached only without either extra; the saved value may be null when no tab had been
            // selected before saving, and onServiceConnected then falls back to the default.
            TabEnum tab = (TabEnum) savedInstanceState.getSerializable("current_tab");
            log.i("Tab to open ", tab, " retrieved from previous saved instance");
            tabToDisplayWhenReady = tab;
        }
        else
        {
            tabToDisplayWhenReady = getDefaultTab();
        }

        mHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        super.onServiceConnected(className, service);
        log.i("onServiceConnected ", className.getShortClassName());

        // Initialize the member variables needed to move around within the activity
        mHelper.onServiceConnected(className, service, accountInterface);

        // Set up the tabbed pager unless only a single tab is shown
        if (!showSingleTab)
        {
            AddCallPagerAdapter adapter = new AddCallPagerAdapter(getSupportFragmentManager());
            // Swiping is off, so only the bottom navigation changes pages; an offscreen limit of 3
            // exceeds the two other pages, so no page is destroyed when switching.
            viewPager.setPagingEnabled(false);
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adapter);
            setupToolbar();
            setupBottomNavigation();
        }

        try
        {
            // Example: a saved CALLLOG tab that isSupported rejects for this account is replaced
            // by TabEnum.getDefault; if the check throws AccountException, the tab is left as it
            // was.
            if ((tabToDisplayWhenReady == null) ||
                (!tabToDisplayWhenReady.isSupported(accountInterface, this)))
            {
                tabToDisplayWhenReady = TabEnum.getDefault(accountInterface, this);
                log.d("No (or invalid) saved tab to display, using branded default: ",
                      tabToDisplayWhenReady.name());
            }
        }
        catch (AccountException e)
        {
            log.e("Unable to determine whether saved tab ", tabToDisplayWhenReady,
                  " is supported; exception ", e);
        }

        // In single-tab mode the page is created directly from the TabEnum ordinal, which has to
        // match AddCallPagerAdapter's page positions.
        if (showSingleTab)
        {
            // With no pager, the single tab's page is shown over it in the content frame.
            getSupportFragmentManager().beginTransaction().replace(R.id.add_call_content,
                AddCallPagerAdapter.createPage(tabToDisplayWhenReady.ordinal())).commit();
        }
        else if (tabToDisplayWhenReady != null)
        {
            // Selecting the tab's item runs the listener, which turns the pager to its page.
            bottomNavigation.setCurrentItem(tabToDisplayWhenReady.ordinal());
        }
    }

    @OnClick(R.id.main_menu_search)
    public void onSearchPressed()
    {
        // Entering search hides favourites in the contacts list and hides the bottom navigation,
        // so tabs cannot be switched while searching; onSearchBackPressed undoes each step.
        setFavoritesVisible(false);
        contactsSearchToolbar.setVisibility(View.VISIBLE);
        bottomNavigation.setVisibility(View.GONE);
        contactsSearchEditText.requestFocus();
        InputMethod.showSoftInput(this, contactsSearchEditText);
    }

    @OnClick(R.id.contacts_search_back)
    public void onSearchBackPressed()
    {
        setFavoritesVisible(true);
        contactsSearchToolbar.setVisibility(View.GONE);
        bottomNavigation.setVisibility(View.VISIBLE);
        InputMethod.hideSoftInput(this);
    }

    @Override
    public void onBackPressed()
    {
        // If the back button is pressed while in contact search, then go back into regular contact
        // & favourites mode
        if (contactsSearchToolbar.getVisibility() == View.VISIBLE)
        {
            onSearchBackPressed();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public Observable<String> searchObservable()
    {
        // hide() exposes the subject only as an Observable, so subscribers cannot push values into
        // it.
        return searchSubject.hide();
    }

    // Adds the contacts, call log and dialer tabs to the bottom navigation
    private void setupBottomNavigation()
    {
        // The adapter was set just before this call, so the contacts fragment may not exist yet;
        // setFavoritesVisible then does nothing.
        setFavoritesVisible(true);

        AHBottomNavigationItem bottomNavigationItem1 = new AHBottomNavigationItem(
                getString(TabEnum.CONTACTS.getTabNameResId()),
                getResources().getDrawable(TabEnum.CONTACTS.getTabIconResId()));
        AHBottomNavigationItem bottomNavigationItem2 = new AHBottomNavigationItem(
                getString(TabEnum.CALLLOG.getTabNameResId()),
                getResources().getDrawable(TabEnum.CALLLOG.getTabIconResId()));
        AHBottomNavigationItem bottomNavigationItem3 = new AHBottomNavigationItem(
                getString(TabEnum.DIALER.getTabNameResId()),
                getResources().getDrawable(TabEnum.DIALER.getTabIconResId()));

        // Items are added in pager order, so item positions 0, 1 and 2 equal the page indexes and
        // also index TabEnum.values(); the code assumes CONTACTS, CALLLOG and DIALER are its first
        // three constants, in that order.
        bottomNavigation.addItem(bottomNavigationItem1);
        bottomNavigation.addItem(bottomNavigationItem2);
        bottomNavigation.addItem(bottomNavigationItem3);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected)
            {
                // Saved by onSaveInstanceState, so a recreated screen opens on the same tab.
                mCurrentTab = TabEnum.values()[position];
                switch (position)
                {
                    case 0:
                        viewPager.setCurrentItem(0);
                        searchIcon.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        viewPager.setCurrentItem(1);
                        searchIcon.setVisibility(View.GONE);
                        break;
                    case 2:
                        searchIcon.setVisibility(View.GONE);
                        viewPager.setCurrentItem(2);
                        break;
                }
                return true;
            }
        });
    }

    // Starts sending events via publish subject with a wait of 300ms & observed on the
    // UI thread, so UI can subscribe
    private Disposable searchDisposable()
    {
        // Debounce keeps only text that stays unchanged for 300 ms: typing a, ab and abc within
        // that window emits just abc.
        return RxTextView.textChanges(contactsSearchEditText)
                         .debounce(300, TimeUnit.MILLISECONDS)
                         .subscribeOn(Schedulers.io())
                         .observeOn(AndroidSchedulers.mainThread())
                         .subscribe(state -> searchSubject.onNext(state.toString()));
    }

    private void setFavoritesVisible(boolean visible)
    {
        // The adapter is null in single-tab mode, where the pager is never given one, and
        // getFragment can return null before the contacts page exists; either way this is a no-op.
        AddCallPagerAdapter adapter = (AddCallPagerAdapter) viewPager.getAdapter();
        if (adapter != null)
        {
            ContactsListFragment contactsListFragment = adapter.getFragment(ContactsListFragment.class);
            if (contactsListFragment != null)
            {
                contactsListFragment.setShowFavourites(visible);
            }
        }
    }

    private void setupToolbar()
    {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because onCreate installed the toolbar; the up
        // arrow enabled here is handled in onOptionsItemSelected as a back press.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.add_transfer_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // When the toolbar back button is pressed.
        if (menuItem.getItemId() == android.R.id.home) {
            // Routing home through onBackPressed means the up arrow also leaves search mode first
            // instead of closing the screen.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy()
    {
        if (loadingSpinnerReceiver != null)
        {
            loadingSpinnerReceiver.unregister();
            loadingSpinnerReceiver = null;
        }
        mHelper.onDestroy();
        // Clearing disposes the text-change subscription, detaching it from the edit text.
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        log.i("onResume ", getIntent(), " ", getIntent().getExtras());
        if (getIntent().hasExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus"))
        {
            TabEnum tab = (TabEnum) getIntent().
                    getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus");
            log.i("Tab to focus ", tab, " retrieved from intent extras");
            getIntent().removeExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus");
        }

        // Within this class mCurrentTab is set only by the bottom navigation listener, so in
        // single-tab mode or before any selection TabHelper receives null.
        mHelper.onResume(mCurrentTab);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        mHelper.onPause();
        super.onPause();
    }

    /**
     * Used in onCreate only when neither intent extra nor saved state names a tab;
     * onServiceConnected may still override it.
     */
    abstract protected TabEnum getDefaultTab();

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Example: after choosing the dialer, DIALER is saved and read back by the current_tab
        // branch of onCreate on recreation; null is saved when no tab was selected.
        outState.putSerializable("current_tab", mCurrentTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Ask the TabHelper object to handle the event, then Activity (or
        // its superclass) if it hasn't
        boolean result = mHelper.onKeyUp(keyCode, event, mCurrentFragment);
        if (!result)
        {
            // Only the back key is passed on to the superclass.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                result = super.onKeyUp(keyCode, event);
            }
        }

        return result;
    }

    abstract protected void updateTitle();
}
