/*
 * Tab screen for adding a call. It opens on contacts and keeps a fixed title, and any observed
 * change just applies that title again.
 */
package com.cysadex.global.frontend;

import androidx.appcompat.app.ActionBar;

import com.cysadex.cp.Telkomsel_12501.R;

import java.util.Observable;

/**
 * The add-call screen: contacts, call log and dialer pages.
 */
public class AddCallActivity extends AbstractTabActivity
{
    @Override
    protected TabEnum getDefaultTab()
    {
        return TabEnum.CONTACTS;
    }

    @Override
    protected void updateTitle()
    {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the theme has none, and the title is then skipped.
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.add_transfer_title);
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        updateTitle();
    }
}
