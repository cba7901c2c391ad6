/*
 * Builds the main screen once the engine service is connected. MainScreenItemsGenerator turns the
 * account into bottom navigation items, and selecting one puts its fragment in the container and
 * saves its tab as the default. A tab asked for by the launching intent waits in tabToShow until
 * the items exist and is shown on service connection. Four streams (work broadcasts, call
 * broadcasts, meeting state and meeting waiting) set flags that updateStatus turns into the status
 * line, and all four are disposed in onDestroy. Each lifecycle callback is passed on to
 * MainTabHelper.
 */
package com.cysadex.main.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.global.frontend.AppBadger
import com.cysadex.global.frontend.MainTabHelper
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA
import com.cysadex.vm.exceptions.AccountException

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import us.zoom.sdk.MeetingStatus

/**
 * The main tabbed screen: a bottom navigation of the items the account supports, the fragment of
 * the selected item, and a status line for work in progress, calls and meetings.
 */
class MainActivity : LoggedInActivity() {
    companion object {
        val log = Logger(MainActivity::class.java)

        /**
         * Item id of the single options menu entry, matched in onOptionsItemSelected.
         */
        private const val MENU_LOGOUT = 1
    }

    private lateinit var helper: MainTabHelper
    private lateinit var statusView: TextView
    private lateinit var bottomNavigation: BrandedBottomNavigation
    private var badger: AppBadger? = null
    private val disposables = CompositeDisposable()

    /**
     * Empty until onServiceConnected fills it; showTab and onNewIntent take an empty list to mean
     * the screen is not ready yet.
     */
    private var items: List<MainScreenItem> = emptyList()
    private var currentTab: TabEnum? = null
    /**
     * A tab asked for before the items exist; onServiceConnected shows it and then clears it.
     */
    private var tabToShow: TabEnum? = null

    /**
     * Each of these four flags adds one line to the status view when set.
     */
    private var busy = false
    private var callInProgress = false
    private var inMeeting = false
    private var meetingWaiting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        statusView = findViewById(R.id.main_status)
        bottomNavigation = findViewById(R.id.main_bottom_navigation)

        // Only read here, because no items exist until the service connects.
        tabToShow = tabFromIntent()

        helper = MainTabHelper(this)
        helper.onCreate(savedInstanceState)

        badger = AppBadger()
        subscribeToStatus()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val tab = tabFromIntent()
        if (tab != null) {
            // Before the first service connection the tab is held and shown later, instead of
            // being dropped by showTab's empty check.
            if (items.isEmpty()) {
                tabToShow = tab
            } else {
                showTab(tab)
            }
        }
    }

    override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
        super.onServiceConnected(className, service)
        helper.onServiceConnected(className, service, accountInterface)

        // Rebuilt on every connection, and the old navigation items are removed first, so
        // reconnecting does not add duplicates.
        items = MainScreenItemsGenerator.generateItems(accountInterface, this)
        log.i("Main screen items: ${items.map { it.itemId }}")
        bottomNavigation.removeAllItems()
        bottomNavigation.addItems(MainScreenItemsGenerator.mapToBottomNavigationItems(items))
        // Selecting the item that is already selected does nothing; returning true accepts every
        // selection.
        bottomNavigation.setOnTabSelectedListener { position, wasSelected ->
            if (!wasSelected) {
                showItem(position)
            }
            true
        }

        // The intent's tab comes first, then the tab shown before a reconnection, then the
        // default. On a first connection with no extras both are null, so defaultTab decides.
        showTab(tabToShow ?: currentTab ?: defaultTab())
        tabToShow = null
    }

    override fun onResume() {
        super.onResume()
        // The call flag is read directly here as well as from the call broadcast stream, so it
        // matches the call state when the screen comes back.
        callInProgress = PJSUA.isActiveCallSilent()
        updateStatus()
        helper.onResume(currentTab)
    }

    override fun onPause() {
        helper.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Disposing cancels each stream, and that unregisters the broadcast receivers set up in
        // localBroadcasts.
        disposables.clear()
        badger?.onDestroy()
        badger = null
        helper.onDestroy()
        super.onDestroy()
    }

    // Forwarded so the helper can resume a logout after the default SMS app was changed.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        helper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, R.string.main_logout)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_LOGOUT) {
            log.user("Log out selected")
            helper.logout()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The tab named by the launching intent, if any. TabIdToFocus is removed so it is used once.
     */
    private fun tabFromIntent(): TabEnum? {
        // Unlike TabIdToFocus, TabId stays in the intent, so it is found again whenever this runs
        // on the same intent.
        if (intent.hasExtra("com.cysadex.cp.Telkomsel_12501.TabId")) {
            return intent.getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabId") as? TabEnum
        }
        if (intent.hasExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus")) {
            val tab = intent.getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus") as? TabEnum
            intent.removeExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus")
            return tab
        }
        return null
    }

    /**
     * The saved default tab, else the first tab the account supports.
     */
    private fun defaultTab(): TabEnum {
        // A saved tab wins; showItem saves every tab it shows, so this is normally the last tab
        // the user saw.
        PrimaryUIManager.getDefaultTab()?.let { return it }
        return try {
            TabEnum.getDefault(accountInterface, this)
        } catch (e: AccountException) {
            log.e("Unable to get the default tab: $e")
            // Reached when the account lookup throws, so the screen still opens on a tab.
            TabEnum.CONTACTS
        }
    }

    private fun showTab(tab: TabEnum) {
        if (items.isEmpty()) {
            log.w("No main screen items to show tab $tab")
            return
        }
        // Turns the tab into the index of its item in items, the index both the navigation and
        // showItem use.
        val position = MainScreenItemsGenerator.getMainItemPositionFromTab(tab, items)
        bottomNavigation.setCurrentItem(position, false)
        showItem(position)
    }

    private fun showItem(position: Int) {
        val item = items[position]
        log.i("Show item ${item.itemId} for tab ${item.tab}")
        currentTab = item.tab
        // Saving here makes this tab what defaultTab returns the next time no other tab is given.
        PrimaryUIManager.saveDefaultTab(item.tab)
        setTitle(item.titleResId)

        val fragment = MainScreenItemsGenerator.fragmentForItem(item)
        // An item with no fragment only changes the title and the saved tab; the previous fragment
        // stays on screen.
        if (fragment != null) {
            // commitAllowingStateLoss lets this run after the state has been saved, for example
            // when the service connects late, without throwing; the change may then be lost if the
            // activity is recreated.
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commitAllowingStateLoss()
        }
    }

    private fun subscribeToStatus() {
        // LoadingSpinnerFunction turns each broadcast into a collection of booleans, and the
        // screen counts as busy while any of them is true.
        disposables.add(localBroadcasts("com.cysadex.cp.Telkomsel_12501.DOING_WORK")
            .map(LoadingSpinnerFunction)
            .subscribe({ categories ->
                busy = categories.contains(true)
                updateStatus()
            }, { e -> log.e("Work stream failed: $e") }))

        // NoCallFunction turns each broadcast into zero or more in-call values, and each one
        // replaces the call flag.
        disposables.add(localBroadcasts("com.cysadex.cp.Telkomsel_12501.pjsip.NoCallsInProgress")
            .flatMap(NoCallFunction)
            .subscribe({ inCall ->
                callInProgress = inCall
                updateStatus()
            }, { e -> log.e("Call stream failed: $e") }))

        // Connecting counts as being in a meeting; every other status clears the flag.
        disposables.add(Observable.create(MeetingsStateObservable(this))
            .subscribe({ status ->
                inMeeting = status == MeetingStatus.MEETING_STATUS_INMEETING ||
                        status == MeetingStatus.MEETING_STATUS_CONNECTING
                updateStatus()
            }, { e -> log.e("Meeting state stream failed: $e") }))

        // Each value replaces the waiting flag, which shows its own status line.
        disposables.add(Observable.create(MeetingsWaitingObservable(this))
            .subscribe({ waiting ->
                meetingWaiting = waiting
                updateStatus()
            }, { e -> log.e("Meeting waiting stream failed: $e") }))
    }

    /**
     * Local broadcasts with the given action, paired with the context they arrived on.
     */
    private fun localBroadcasts(action: String): Observable<Pair<Context?, Intent>> =
        Observable.create { e ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    e.onNext(Pair(context, intent))
                }
            }
            // The receiver is registered when a subscriber arrives, and setCancellable unregisters
            // it when that subscription is disposed.
            val manager = LocalBroadcastManager.getInstance(this)
            manager.registerReceiver(receiver, IntentFilter(action))
            e.setCancellable { manager.unregisterReceiver(receiver) }
        }

    /**
     * The lines always come in the same order. For example, busy with a meeting waiting gives two
     * lines, busy then waiting, and with no flag set the view is hidden.
     */
    private fun updateStatus() {
        val lines = mutableListOf<String>()
        if (busy) lines.add(getString(R.string.main_status_busy))
        if (callInProgress) lines.add(getString(R.string.main_status_call))
        if (inMeeting) lines.add(getString(R.string.main_status_meeting))
        if (meetingWaiting) lines.add(getString(R.string.main_status_meeting_waiting))
        statusView.text = lines.joinToString("\n")
        statusView.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
    }
}
