/*
 * Shows one centred text built from the stored IM address and the unread IM count held under
 * AppBadger's preference key. The view is a bare TextView with no layout file.
 */
package com.cysadex.im.frontend

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.cysadex.common.Constants
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.global.frontend.AppBadger

/**
 * The chat tab while chat is signed in: the IM address and how many incoming messages are unread.
 */
class IMCurrentChatsFragment : Fragment() {
    private lateinit var text: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        text = TextView(requireContext()).apply { gravity = Gravity.CENTER }
        return text
    }

    override fun onResume() {
        super.onResume()
        // The text is rebuilt in each onResume, so coming back to the tab picks up a new count.
        // While the tab stays resumed, the text does not change.
        text.text = getString(R.string.chat_signed_in_as, Constants.getString(Constants.PREF_IM_ADDRESS),
            Constants.getInt(AppBadger.PREF_NUM_IM_NOTIFICATIONS, 0))
    }
}
