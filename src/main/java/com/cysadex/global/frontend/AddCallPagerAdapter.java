package com.cysadex.global.frontend;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cysadex.contacts.frontend.ContactsListFragment;
import com.cysadex.main.phone.PhoneFragment;

/**
 * The three pages of the add-call screen: contacts (0), call log (1) and dialer (2).
 */
public class AddCallPagerAdapter extends FragmentPagerAdapter
{
    private final Fragment[] pages = new Fragment[3];

    public AddCallPagerAdapter(FragmentManager fm)
    {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position)
    {
        return createPage(position);
    }

    /**
     * A new page for the position, which is also the ordinal of its TabEnum (CONTACTS, CALLLOG,
     * DIALER).
     */
    static Fragment createPage(int position)
    {
        switch (position)
        {
            case 0:
                return new ContactsListFragment();
            case 1:
                return PhoneFragment.newInstance();
            default:
                return new DialerFragment();
        }
    }

    @Override
    public int getCount()
    {
        return pages.length;
    }

    /**
     * Remembers each page as the pager creates it, or as the fragment manager restores it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        pages[position] = fragment;
        return fragment;
    }

    /**
     * @return the page of the given class, or null if the pager has not created it yet
     */
    public <T extends Fragment> T getFragment(Class<T> fragmentClass)
    {
        for (Fragment page : pages)
        {
            if (fragmentClass.isInstance(page))
            {
                return fragmentClass.cast(page);
            }
        }
        return null;
    }
}
