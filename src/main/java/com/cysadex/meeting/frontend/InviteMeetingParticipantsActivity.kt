package com.cysadex.meeting.frontend

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.cysadex.cp.Telkomsel_12501.R

/**
 * Two pages for inviting people to a meeting: chat contacts, then sharing the meeting link.
 */
class InviteMeetingParticipantsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_meeting_participants)

        val adapter = InviteMeetingPagerAdapter(supportFragmentManager, this)
        // The pages must be added in title order. Their content comes with the meetings work.
        adapter.addItem(Fragment())
        adapter.addItem(Fragment())
        findViewById<ViewPager>(R.id.invite_meeting_pager).adapter = adapter
    }
}
