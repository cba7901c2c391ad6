package com.cysadex.meeting.frontend

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.log.Logger
import com.cysadex.meeting.MeetingUtils

/**
 * Opened with ACTION_VIEW on a meeting link while no account is logged in. It shows the meeting
 * the link is for; without a meeting id in the link it closes at once.
 */
class JoinMeetingActivity : AppCompatActivity() {
    companion object {
        private val log = Logger(JoinMeetingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val meetingId = MeetingUtils.getMeetingIdFromIntent(intent)
        log.i("Join meeting $meetingId while not logged in")
        if (meetingId == null) {
            finish()
            return
        }

        setContentView(R.layout.join_meeting)
        // formatMeetingId needs at least 6 digits.
        val shownId = if (meetingId.length >= 6) MeetingUtils.formatMeetingId(meetingId) else meetingId
        findViewById<TextView>(R.id.join_meeting_id).text = getString(R.string.join_meeting_id, shownId)
    }
}
