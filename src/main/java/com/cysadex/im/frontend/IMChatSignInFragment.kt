/*
 * Collects the IM address and password, stores them through Constants, then asks IMHelper to start
 * the chat login. The login result arrives as a local broadcast. The receiver is registered only
 * between onStart and onStop, so a result sent while the fragment is stopped is never seen here.
 */
package com.cysadex.im.frontend

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.common.Constants
import com.cysadex.common.Intents
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.im.ChatConnectionResult
import com.cysadex.log.Logger

/**
 * The chat tab while chat is not signed in: the IM address and password, stored on Sign in before
 * AppService is asked to log in to chat. The login result shows here; once signed in the tab shows
 * IMCurrentChatsFragment.
 */
class IMChatSignInFragment : Fragment() {
    private val log = Logger(IMChatSignInFragment::class.java)

    private lateinit var address: TextView
    private lateinit var password: TextView
    private lateinit var message: TextView

    private val loginResult = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The extra holds a ChatConnectionResult ordinal. A missing extra gives 0, the first
            // constant. An ordinal beyond the enum's constants throws
            // ArrayIndexOutOfBoundsException.
            val result = ChatConnectionResult.values()[intent.getIntExtra(Intents.EXTRA_RESPONSE, 0)]
            log.i("Chat login result $result")
            if (result.isSuccess) {
                // The fragment's id is the container it was added to, so the signed-in fragment
                // takes this one's place in the same container. commitAllowingStateLoss lets the
                // swap go through even after the activity's state was saved.
                parentFragmentManager.beginTransaction()
                    .replace(id, IMCurrentChatsFragment())
                    .commitAllowingStateLoss()
            } else {
                // loggedInErrorResId is a string resource id, so the matching text is loaded.
                message.setText(result.loggedInErrorResId)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.im_chat_sign_in, container, false)
        address = view.findViewById(R.id.im_sign_in_address)
        password = view.findViewById(R.id.im_sign_in_password)
        message = view.findViewById(R.id.im_sign_in_message)
        // The field starts with the last address that logged in, not PREF_IM_ADDRESS. The password
        // field always starts empty.
        address.text = Constants.getString(Constants.PREF_LAST_LOGGED_IN_IM_ADDRESS)
        view.findViewById<View>(R.id.im_sign_in_button).setOnClickListener { signIn() }
        return view
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(loginResult, IntentFilter(Intents.ACTION_CHAT_LOGIN_RESULT))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(loginResult)
        super.onStop()
    }

    private fun signIn() {
        // Only the address is trimmed. Spaces around the password stay part of it.
        val imAddress = address.text.toString().trim()
        log.user("Chat sign in as $imAddress")
        // An empty address stops here: nothing is stored and no login is asked for.
        if (imAddress.isEmpty()) {
            message.setText(R.string.chat_address_required)
            return
        }
        // The credentials are stored before the login starts, because the intent that IMHelper
        // sends carries no extras.
        Constants.putString(Constants.PREF_IM_ADDRESS, imAddress)
        Constants.putString(Constants.PREF_IM_PASSWORD, password.text.toString())
        // This text stays until a result broadcast arrives. If chat is not enabled for the
        // account, maybeStartIMService sends nothing and the text never changes.
        message.setText(R.string.login_signing_in)
        IMHelper.maybeStartIMService(requireContext())
    }
}
