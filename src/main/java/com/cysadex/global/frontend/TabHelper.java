package com.cysadex.global.frontend;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Lifecycle helper for a tabbed activity. The activity forwards its lifecycle calls; this base
 * keeps the service binder and account interface, and once connected works out which tabs the
 * account supports (one bit per TabEnum ordinal) and reports them to onTabsDetermined.
 */
public class TabHelper
{
    private static final Logger log = new Logger(TabHelper.class);

    protected AppCompatActivity mActivity;
    protected AccountManagementInterface accountInterface;
    protected LocalBinderInterface binder;
    protected MessageListInterface messageListInterface;

    public TabHelper(AppCompatActivity activity)
    {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onServiceConnected(ComponentName className,
                                   IBinder service,
                                   AccountManagementInterface accountInterface)
    {
        binder = (LocalBinderInterface) service;
        this.accountInterface = accountInterface;

        int tabBitmask = 0;
        for (TabEnum tab : TabEnum.values())
        {
            try
            {
                if (tab.isSupported(accountInterface, mActivity))
                {
                    tabBitmask |= (1 << tab.ordinal());
                }
            }
            catch (AccountException e)
            {
                log.w("Unable to tell whether tab ", tab, " is supported: ", e);
            }
        }
        log.i("Tabs determined: ", Integer.toBinaryString(tabBitmask));
        onTabsDetermined(tabBitmask);
    }

    public void onResume(TabEnum currentTab)
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * @return true if the key was handled here
     */
    public boolean onKeyUp(int keyCode, KeyEvent event, Fragment currentFragment)
    {
        return false;
    }

    public void onTabsDetermined(int tabBitmask)
    {
    }
}
