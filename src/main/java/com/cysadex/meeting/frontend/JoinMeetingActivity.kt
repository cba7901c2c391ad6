package com.cysadex.meeting.frontend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.engine.AppService
import com.cysadex.log.Logger
import com.cysadex.meeting.MeetingUtils

/**
 * Joins a meeting while no account is logged in: opened with ACTION_VIEW on a meeting link, whose
 * meeting id it fills in, or from the landing page, where the user types the id. The user adds the
 * name to show in the meeting.
 */
class JoinMeetingActivity : AppCompatActivity() {
    companion object {
        private val log = Logger(JoinMeetingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.join_meeting)
        val meetingId = MeetingUtils.getMeetingIdFromIntent(intent)
        log.i("Join meeting $meetingId while not logged in")
        val idField = findViewById<EditText>(R.id.join_meeting_id)
        idField.setText(meetingId)
        findViewById<View>(R.id.join_meeting_join).setOnClickListener {
            join(idField.text.toString().filter { it.isDigit() },
                 findViewById<EditText>(R.id.join_meeting_name).text.toString())
        }
    }

    private fun join(meetingId: String, name: String) {
        log.user("Join meeting $meetingId")
        if (meetingId.isEmpty()) {
            return
        }
        startService(Intent(this, AppService::class.java)
            .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_NEW_MEETING")
            .putExtra("meeting id", meetingId)
            .putExtra("participant name", name))
        finish()
    }
}
