package com.cysadex.meeting

/**
 * A call that is being moved into a meeting.
 */
class UpliftedCall {
    var isUpliftingToMeeting: Boolean = false
}
