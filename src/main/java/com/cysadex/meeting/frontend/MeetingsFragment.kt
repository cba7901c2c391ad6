/*
 * Shows whether a meeting is in progress and, while one is, offers buttons to return to it, invite
 * people or leave it. meetingId is the only state: the receiver sets it from each state broadcast,
 * and showState redraws the label and the buttons' visibility from it. The receiver is registered
 * only between onStart and onStop. onStart also asks the service to broadcast its current values,
 * so the view catches up on changes that came while it was stopped.
 */
package com.cysadex.meeting.frontend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cysadex.common.MaxBroadcastReceiver
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.engine.AppService
import com.cysadex.meeting.MeetingUtils

import us.zoom.sdk.MeetingStatus

/**
 * The meetings tab: the current meeting, with return, invite and leave. It follows the meeting
 * state broadcasts, and asks the service for the current values when it starts.
 */
class MeetingsFragment : Fragment() {

    /**
     * Null means no meeting. It hides the action buttons and is the value the invite button would
     * pass on.
     */
    private var meetingId: String? = null
    private lateinit var stateText: TextView
    private lateinit var actions: View

    private val stateReceiver =
        object : MaxBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE") {
            override fun onReceive(context: Context, intent: Intent) {
                val status = intent.getSerializableExtra("meeting state") as? MeetingStatus
                // Connecting counts as being in a meeting, so the buttons appear before the join
                // completes. Any other status, or an extra that is missing or not a MeetingStatus,
                // clears the id.
                val inMeeting = status == MeetingStatus.MEETING_STATUS_INMEETING ||
                        status == MeetingStatus.MEETING_STATUS_CONNECTING
                meetingId = if (inMeeting) intent.getStringExtra("meeting id") else null
                showState()
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        stateText = TextView(context)
        layout.addView(stateText)

        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.VERTICAL
        addButton(buttons, R.string.meetings_return) { toService("com.cysadex.cp.Telkomsel_12501.meeting.action.RETURN_TO_MEETING") }
        // The id is read when the button is tapped, and the buttons are gone whenever meetingId is
        // null.
        addButton(buttons, R.string.meetings_invite) {
            startActivity(Intent(context, InviteMeetingParticipantsActivity::class.java)
                .putExtra("meeting id", meetingId))
        }
        addButton(buttons, R.string.meetings_leave) { toService("com.cysadex.cp.Telkomsel_12501.meeting.action.END_CURRENT_MEETING") }
        actions = buttons
        layout.addView(buttons)
        // Draws from whatever meetingId holds now, which is null on first creation, before any
        // broadcast arrives.
        showState()
        return layout
    }

    private fun addButton(layout: LinearLayout, textResId: Int, onClick: () -> Unit) {
        val button = Button(layout.context)
        button.setText(textResId)
        button.setOnClickListener { onClick() }
        layout.addView(button)
    }

    override fun onStart() {
        super.onStart()
        stateReceiver.register(requireContext())
        // The receiver is registered before the request is sent, so it is already listening when
        // the service broadcasts its reply.
        toService("com.cysadex.cp.Telkomsel_12501.meeting.action.BROADCAST_CURRENT_VALUES")
    }

    override fun onStop() {
        stateReceiver.unregister(requireContext())
        super.onStop()
    }

    private fun toService(action: String) {
        requireContext().startService(Intent(requireContext(), AppService::class.java)
            .setAction(action))
    }

    private fun showState() {
        // The value is copied to a local so the null check holds for the branches below. For
        // example, "12345" is shown as it is, while "123456789" goes through formatMeetingId.
        val id = meetingId
        // formatMeetingId needs at least 6 digits.
        stateText.text = if (id == null) getString(R.string.meetings_none) else
            getString(R.string.meetings_in_meeting, if (id.length >= 6) MeetingUtils.formatMeetingId(id) else id)
        actions.visibility = if (id == null) View.GONE else View.VISIBLE
    }
}
