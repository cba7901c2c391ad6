package com.cysadex.im.frontend

import androidx.fragment.app.Fragment

/**
 * The chat tab while chat is signed in: the current conversations.
 */
class IMCurrentChatsFragment : Fragment()
