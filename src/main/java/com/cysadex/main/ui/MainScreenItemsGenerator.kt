/*
 * Builds the main screen's bottom-navigation tabs and the pieces that go with them. generateItems
 * asks each TabEnum value whether the account supports it. It turns the supported set into an
 * ordered list of MainScreenItem. That list is mapped to AHBottomNavigationItem objects for the
 * bar and searched to find the position of a requested tab. Each item's id also picks the Fragment
 * that fills its tab, so the MainScreenItemId strings link all these steps.
 */
package com.cysadex.main.ui

import android.app.Activity

import androidx.fragment.app.Fragment

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.cysadex.contacts.frontend.ContactsListFragment
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.frontend.IMChatSignInFragment
import com.cysadex.im.frontend.IMCurrentChatsFragment
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.main.phone.PhoneFragment
import com.cysadex.meeting.frontend.MeetingsFragment
import com.cysadex.vm.exceptions.AccountException

object MainScreenItemsGenerator {
    private val log: Logger = Logger(MainScreenItemsGenerator::class.java)

    @JvmStatic
    fun fragmentForItem(item: MainScreenItem): Fragment? {
        // The chat fragment is picked from the IM state at call time: signed in gives the
        // current-chats list, otherwise the sign-in screen. Any id outside the four constants
        // yields null.
        return when (item.itemId) {
            MainScreenItemId.CONTACTS -> ContactsListFragment()
            MainScreenItemId.PHONE -> PhoneFragment.newInstance()
            MainScreenItemId.MEETINGS -> MeetingsFragment()
            MainScreenItemId.CHAT ->
                if (IMHelper.isEnabledAndSignedIn) IMCurrentChatsFragment() else IMChatSignInFragment()
            else -> null
        }
    }

    @JvmStatic
    fun generateItems(account: AccountManagementInterface?, activity: Activity?): List<MainScreenItem> {
        // A HashSet keeps no order. The order of the returned list comes only from the fixed
        // sequence of checks below: contacts, phone, chat, meetings.
        val supportedTabs: MutableSet<TabEnum> = HashSet()
        val possibleTabs = TabEnum.values()

        for (tab in possibleTabs) {
            // A tab whose support check throws an AccountException is left out.
            try {
                // A null account throws NullPointerException on the first tab. The catch below
                // handles only AccountException, so that exception leaves generateItems.
                if (account == null) {
                    throw NullPointerException()
                }
                if (tab.isSupported(account, activity)) {
                    supportedTabs.add(tab)
                }
            } catch (e: AccountException) {
                // Don't add this tab
            }
        }

        val mainScreenItems = mutableListOf<MainScreenItem>()

        if (supportedTabs.contains(TabEnum.CONTACTS)) {
            mainScreenItems.add(
                MainScreenItem(
                    MainScreenItemId.CONTACTS,
                    TabEnum.CONTACTS.tabNameResId,
                    TabEnum.CONTACTS.tabIconResId,
                    TabEnum.CONTACTS
                )
            )
        }

        // One phone item stands for three tab kinds, and its label and icon follow INBOX and
        // CALLLOG support. Both give the PHONE resources, only INBOX gives the INBOX ones, and
        // only CALLLOG gives the CALLLOG ones. The item still carries TabEnum.PHONE in every case.
        if (supportedTabs.contains(TabEnum.PHONE)) {

            var phoneTabName = 0
            var phoneTabIcon = 0
            if (supportedTabs.contains(TabEnum.INBOX)) {
                if (supportedTabs.contains(TabEnum.CALLLOG)) {
                    log.i("Phone tab being drawn")
                    phoneTabName = TabEnum.PHONE.tabNameResId
                    phoneTabIcon = TabEnum.PHONE.tabIconResId
                } else {
                    log.i("Voicemail tab being drawn")
                    phoneTabName = TabEnum.INBOX.tabNameResId
                    phoneTabIcon = TabEnum.INBOX.tabIconResId
                }
            } else if (supportedTabs.contains(TabEnum.CALLLOG)) {
                log.i("Call History tab being drawn")
                phoneTabName = TabEnum.CALLLOG.tabNameResId
                phoneTabIcon = TabEnum.CALLLOG.tabIconResId
            }

                // Zero remains when PHONE is supported but neither INBOX nor CALLLOG is, and then
                // no phone item is added.
                if (phoneTabName != 0) {
                    mainScreenItems.add(
                        MainScreenItem(
                            MainScreenItemId.PHONE,
                            phoneTabName,
                            phoneTabIcon,
                            TabEnum.PHONE
                        )
                    )
                }
            }

        if (supportedTabs.contains(TabEnum.CHAT)) {
            mainScreenItems.add(
                MainScreenItem(
                    MainScreenItemId.CHAT,
                    TabEnum.CHAT.tabNameResId,
                    TabEnum.CHAT.tabIconResId,
                    TabEnum.CHAT
                )
            )
        }
        if (supportedTabs.contains(TabEnum.MEETINGS)) {
            mainScreenItems.add(
                MainScreenItem(
                    MainScreenItemId.MEETINGS,
                    TabEnum.MEETINGS.tabNameResId,
                    TabEnum.MEETINGS.tabIconResId,
                    TabEnum.MEETINGS
                )
            )
        }

        return mainScreenItems
    }

    @JvmStatic
    fun mapToBottomNavigationItems(items: List<MainScreenItem>): List<AHBottomNavigationItem> {
        return items.map { mapToBottomNavigationItem(it) }
    }

    fun mapToBottomNavigationItem(item: MainScreenItem): AHBottomNavigationItem {
        // Every item gets the same brand tint colour; only the title and icon differ.
        return AHBottomNavigationItem(item.titleResId, item.iconResId, R.color.BRAND_ICON_TINT)
    }

    @JvmStatic
    fun getMainItemPositionFromTab(tabToDisplay: TabEnum, items: List<MainScreenItem>): Int {
        var position = 0

        // Matching is by substring of the item id. The phone item's id joins several names, so a
        // tab whose string is, for example, "INBOX" or "CALLLOG" finds the phone item. The first
        // match wins; with no match, or an empty list, the result stays 0.
        for (i in items.indices) {
            val item = items[i]
            if (item.itemId.contains(tabToDisplay.toString())) {
                position = i
                break
            }
        }
        return position
    }

    interface MainScreenItemId {
        companion object {
            const val CONTACTS = "CONTACTS"
            const val PHONE = "PHONE_INBOX_FAXES_CALLLOG"
            const val MEETINGS = "MEETINGS"
            const val CHAT = "CHAT"
        }
    }
}
