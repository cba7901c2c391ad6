package com.cysadex.meeting.frontend

import androidx.fragment.app.Fragment

/**
 * The meetings tab. Its arguments are the extras of the intent that opened it.
 */
class MeetingsFragment : Fragment()
