package com.cysadex.global.frontend;

import com.cysadex.common.Constants;
import com.cysadex.global.App;
import com.cysadex.log.Logger;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The app icon badge: missed calls plus unread chats, as the SIP call manager and the chat store
 * record them in the preferences below. The app holds no voicemails, so none are counted. The
 * count goes to the launcher through ShortcutBadger.
 */
public class AppBadger extends Badger
{
    private static final Logger log = new Logger(AppBadger.class);

    public static final String PREF_NUM_MISSED_CALLS = "com.cysadex.cp.Telkomsel_12501.NumMissedCalls";
    public static final String PREF_NUM_IM_NOTIFICATIONS = "com.cysadex.cp.Telkomsel_12501.NumIMNotifications";

    public AppBadger()
    {
        super(new StoredCounts(), "app icon");
    }

    @Override
    protected void setBadgeCount(int count)
    {
        // False when the home screen takes no badges.
        boolean applied = ShortcutBadger.applyCount(App.getContext(), count);
        log.i("App icon badge count ", count, applied ? "" : " not taken by the launcher");
    }

    private static class StoredCounts implements BadgeNumberChanger
    {
        @Override
        public int getBadgeCount()
        {
            return Constants.getInt(PREF_NUM_MISSED_CALLS, 0) +
                   Constants.getInt(PREF_NUM_IM_NOTIFICATIONS, 0);
        }
    }
}
