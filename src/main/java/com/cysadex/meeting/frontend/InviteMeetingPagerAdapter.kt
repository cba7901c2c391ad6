/*
 * Pager adapter for the invite screen that returns fragments in the order addItem received them,
 * with titles fixed by position: contacts, then share URL.
 */
package com.cysadex.meeting.frontend

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.cysadex.cp.Telkomsel_12501.R

import java.util.ArrayList

class InviteMeetingPagerAdapter(fm: FragmentManager, private val activity: InviteMeetingParticipantsActivity) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    companion object {
        /**
         * getCount always reports 2, so two fragments must be added before the pager asks for
         * pages, or getItem throws IndexOutOfBoundsException.
         */
        private const val NUM_OF_PAGES = 2
    }

    private val items = ArrayList<Fragment>()

    fun addItem(item: Fragment) {
        this.items.add(item)
    }

    override fun getItem(position: Int): Fragment {
        return this.items[position]
    }

    /**
     * Any position other than 0 or 1 has no title and returns null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> activity.getString(R.string.invite_im_contacts)
            1 -> activity.getString(R.string.share_meeting_url)
            else -> null
        }
    }

    override fun getCount(): Int {
        return NUM_OF_PAGES
    }
}
