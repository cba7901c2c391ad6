package com.cysadex.global.frontend;

import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

/**
 * The app icon badge: missed calls plus unread chats plus new voicemails, as recorded in the
 * preferences below by the parts of the app that count them. No launcher badge API is called; the
 * count shown is kept in PREF_BADGE_COUNT.
 */
public class AppBadger extends Badger
{
    private static final Logger log = new Logger(AppBadger.class);

    public static final String PREF_NUM_MISSED_CALLS = "com.cysadex.cp.Telkomsel_12501.NumMissedCalls";
    public static final String PREF_NUM_IM_NOTIFICATIONS = "com.cysadex.cp.Telkomsel_12501.NumIMNotifications";
    public static final String PREF_NUM_NEW_VOICEMAILS = "com.cysadex.cp.Telkomsel_12501.NumNewVoicemails";
    public static final String PREF_BADGE_COUNT = "com.cysadex.cp.Telkomsel_12501.BadgeCount";

    public AppBadger()
    {
        super(new StoredCounts(), "app icon");
    }

    @Override
    protected void setBadgeCount(int count)
    {
        log.i("App icon badge count ", count);
        Constants.putInt(PREF_BADGE_COUNT, count);
    }

    private static class StoredCounts implements BadgeNumberChanger
    {
        @Override
        public int getBadgeCount()
        {
            return Constants.getInt(PREF_NUM_MISSED_CALLS, 0) +
                   Constants.getInt(PREF_NUM_IM_NOTIFICATIONS, 0) +
                   Constants.getInt(PREF_NUM_NEW_VOICEMAILS, 0);
        }
    }
}
