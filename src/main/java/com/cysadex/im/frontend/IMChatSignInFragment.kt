package com.cysadex.im.frontend

import androidx.fragment.app.Fragment

/**
 * The chat tab while chat is not signed in.
 */
class IMChatSignInFragment : Fragment()
