/*
 * Shows a chat invitation to a meeting, with the inviter from the "from" extra in the body text.
 * Reject and join each pass their action to respond. respond forwards it to AppService with the id
 * under the "meeting id" key and closes the screen. The id arrives under "meeting_id" but leaves
 * under "meeting id".
 */
package com.cysadex.meeting.frontend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.engine.AppService
import com.cysadex.log.Logger

/**
 * Shows a meeting invitation that came over chat (extras "meeting_id" and "from"). Join and
 * reject go to AppService as the invitation notification's actions do, and close the screen.
 */
class MeetingInvitationActivity : AppCompatActivity() {
    companion object {
        private val log = Logger(MeetingInvitationActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.meeting_invitation)
        setTitle(R.string.meeting_notify_title)

        val meetingId = intent.getStringExtra("meeting_id")
        val from = intent.getStringExtra("from")
        log.i("Invitation to meeting $meetingId")

        // If "from" is missing, null is passed to the format string as it is.
        findViewById<TextView>(R.id.meeting_invitation_text).text =
            getString(R.string.meeting_notify_body, from)
        findViewById<View>(R.id.meeting_invitation_reject).setOnClickListener {
            respond("com.cysadex.cp.Telkomsel_12501.meeting.action.REJECT_MEETING", meetingId)
        }
        findViewById<View>(R.id.meeting_invitation_join).setOnClickListener {
            respond("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_EXISTING_MEETING", meetingId)
        }
    }

    /**
     * The meeting id may be null when the extra was absent; it is forwarded unchanged.
     */
    private fun respond(action: String, meetingId: String?) {
        log.user("Meeting invitation answered with $action")
        startService(Intent(this, AppService::class.java)
            .setAction(action)
            .putExtra("meeting id", meetingId))
        finish()
    }
}
