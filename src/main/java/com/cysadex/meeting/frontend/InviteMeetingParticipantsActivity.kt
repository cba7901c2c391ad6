/*
 * Builds a two-page pager for inviting people into the meeting whose id is in the host activity's
 * "meeting id" extra. The chat page wraps that id in an Invite special message from
 * MeetingProcessor and hands it to AppService as a send-message request for the typed address,
 * then shows a toast. The share page joins the vanity URL, "j/" and the id into a link, shows it,
 * and opens CopyToClipboardActivity with it. Both fragments read the extra from the activity that
 * hosts them, so they depend on that intent carrying it.
 */
package com.cysadex.meeting.frontend

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.engine.AppService
import com.cysadex.meeting.MeetingProcessor
import com.cysadex.meeting.MeetingUtils

/**
 * Two pages for inviting people to the meeting given by the "meeting id" extra: chat contacts,
 * then sharing the meeting link.
 */
class InviteMeetingParticipantsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invite_meeting_participants)

        val adapter = InviteMeetingPagerAdapter(supportFragmentManager, this)
        // The pages must be added in title order.
        adapter.addItem(InviteChatContactsFragment())
        adapter.addItem(ShareMeetingUrlFragment())
        findViewById<ViewPager>(R.id.invite_meeting_pager).adapter = adapter
    }

    /** Page that sends a meeting invitation over chat to the address typed in */
    class InviteChatContactsFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val layout = LinearLayout(inflater.context)
            layout.orientation = LinearLayout.VERTICAL
            val address = EditText(inflater.context)
            address.setHint(R.string.invite_chat_address)
            layout.addView(address)
            val send = Button(inflater.context)
            send.setText(R.string.invite_send)
            // The address is trimmed before the check in invite, so input made only of spaces
            // counts as empty and sends nothing.
            send.setOnClickListener { invite(address.text.toString().trim()) }
            layout.addView(send)
            return layout
        }

        private fun invite(jid: String) {
            // A missing meeting id ends the call before the address is looked at; both this and an
            // empty address return silently, with no toast.
            val meetingId = requireActivity().intent.getStringExtra("meeting id") ?: return
            if (jid.isEmpty()) {
                return
            }
            // The invitation comes from inside the meeting, so the host has joined.
            val invitation = MeetingProcessor.specialMessage(meetingId, "Invite",
                mapOf("version" to 1, "HostJoined" to true))
            // The invitation goes as a single text extra to one recipient: "remote jids" is an
            // array holding only the typed address.
            requireContext().startService(Intent(requireContext(), AppService::class.java)
                .setAction("com.cysadex.cp.Telkomsel_12501.im.action.SEND_MESSAGE")
                .putExtra("remote jids", arrayOf(jid))
                .putExtra("send_as", 0)
                .putExtra(Intent.EXTRA_TEXT, invitation))
            // startService only hands the request over, so this toast confirms the hand-off, not
            // delivery.
            ToastDisplayer(requireContext()).showToast(getString(R.string.invite_sent, jid), Toast.LENGTH_LONG)
        }
    }

    /** Page that shows the meeting link and copies it to the clipboard */
    class ShareMeetingUrlFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // The link is built once, when the view is created; the same string is shown and later
            // passed to the copy activity.
            val url = MeetingUtils.getVanityUrl() + "j/" + requireActivity().intent.getStringExtra("meeting id")
            val layout = LinearLayout(inflater.context)
            layout.orientation = LinearLayout.VERTICAL
            val text = TextView(inflater.context)
            text.text = url
            layout.addView(text)
            val copy = Button(inflater.context)
            copy.setText(R.string.share_copy)
            // Copying happens in a separate activity, which gets the link through the "text to
            // copy" extra.
            copy.setOnClickListener {
                startActivity(Intent(requireContext(), CopyToClipboardActivity::class.java)
                    .putExtra("text to copy", url))
            }
            layout.addView(copy)
            return layout
        }
    }
}
