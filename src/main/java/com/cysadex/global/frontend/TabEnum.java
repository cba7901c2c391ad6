package com.cysadex.global.frontend;

import android.app.Activity;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.vm.exceptions.AccountException;

import org.koin.java.KoinJavaComponent;

/**
 * The tabs of the app, with their names and icons. A tab travels by name in intents, saved state
 * and preferences.
 */
public enum TabEnum
{
    CONTACTS(R.string.tab_contacts, R.drawable.tab_contacts),
    CALLLOG(R.string.tab_calllog, R.drawable.tab_calllog),
    DIALER(R.string.tab_dialer, R.drawable.tab_dialer),
    INBOX(R.string.tab_inbox, R.drawable.tab_inbox),
    PHONE(R.string.tab_phone, R.drawable.tab_phone),
    CHAT(R.string.tab_chat, R.drawable.tab_chat),
    MEETINGS(R.string.tab_meetings, R.drawable.tab_meetings),
    SETTINGS(R.string.tab_settings, R.drawable.tab_settings);

    private final int tabNameResId;
    private final int tabIconResId;

    TabEnum(int tabNameResId, int tabIconResId)
    {
        this.tabNameResId = tabNameResId;
        this.tabIconResId = tabIconResId;
    }

    public int getTabNameResId()
    {
        return tabNameResId;
    }

    public int getTabIconResId()
    {
        return tabIconResId;
    }

    /**
     * Whether the account allows this tab. Voicemail (INBOX) needs a current mailbox, the call
     * log and dialer need VoIP to be allowed, chat needs IM to be allowed and meetings need the
     * branding to allow them. PHONE holds voicemail and the call log, so it is there when either
     * is; contacts and settings serve the others, so they are there when any of them is.
     */
    public boolean isSupported(AccountManagementInterface account, Activity activity)
        throws AccountException
    {
        switch (this)
        {
            case INBOX:
                return account.getCurrentMailbox() != null;
            case CALLLOG:
            case DIALER:
                return account.isVoipAllowed();
            case PHONE:
                return INBOX.isSupported(account, activity) || CALLLOG.isSupported(account, activity);
            case CHAT:
                return Constants.getBoolean(Constants.PREF_IM_ENABLED, false);
            case MEETINGS:
                return KoinJavaComponent.get(BrandingUtils.class).isMeetingAllowed();
            default:
                for (TabEnum tab : new TabEnum[] {PHONE, CHAT, MEETINGS})
                {
                    if (tab.isSupported(account, activity))
                    {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * The first tab, in declaration order, that the account supports.
     */
    public static TabEnum getDefault(AccountManagementInterface account, Activity activity)
        throws AccountException
    {
        for (TabEnum tab : values())
        {
            if (tab.isSupported(account, activity))
            {
                return tab;
            }
        }
        return CONTACTS;
    }
}
