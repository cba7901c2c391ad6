/*
 * Describes the states of a meeting dial-out, each with an optional status text, a colour and an
 * error flag. fromZoomStatusCode turns a raw status code into a state, and callers then read the
 * text and colour for that state through a Context.
 */
package com.cysadex.meeting

import android.content.Context

import androidx.core.content.ContextCompat

import com.cysadex.cp.Telkomsel_12501.R

enum class DialOutState(
    private val stringResId: Int,
    private val colorResId: Int,
    val isError: Boolean
) {
    SUCCESS(R.string.meeting_dial_out_success, R.color.meeting_dial_out_status_success, false),
    /**
     * -1 marks a state with no text: getStatusText returns null for IDLE because only ids above 0
     * are resolved.
     */
    IDLE(-1, R.color.meeting_dial_out_status_neutral, false),
    CANCELLED(R.string.meeting_dial_out_cancelled, R.color.meeting_dial_out_status_neutral, false),
    IN_PROGRESS(R.string.meeting_dial_out_in_progress, R.color.meeting_dial_out_status_neutral, false),
    CANCELLING(R.string.meeting_dial_out_cancelling, R.color.meeting_dial_out_status_neutral, false),
    /**
     * isError is true only for BUSY, UNAVAILABLE, HANGUP, TIMEOUT and UNKNOWN_ERROR, which also
     * share the error colour.
     */
    BUSY(R.string.meeting_dial_out_failed_busy, R.color.meeting_dial_out_status_error, true),
    UNAVAILABLE(
        R.string.meeting_dial_out_failed_unavailable,
        R.color.meeting_dial_out_status_error,
        true
    ),
    HANGUP(R.string.meeting_dial_out_failed_hungup, R.color.meeting_dial_out_status_error, true),
    TIMEOUT(R.string.meeting_dial_out_failed_timeout, R.color.meeting_dial_out_status_error, true),
    UNKNOWN_ERROR(R.string.meeting_dial_out_failed, R.color.meeting_dial_out_status_error, true);

    /**
     * Only these two states count as in progress; CANCELLED, SUCCESS and the error states do not.
     */
    val isInProgress: Boolean
        get() = equals(IN_PROGRESS) || equals(CANCELLING)

    fun getStatusText(context: Context): String? {
        return if (stringResId > 0) context.getString(stringResId) else null
    }

    fun getStatusTextColor(context: Context): Int {
        return ContextCompat.getColor(context, colorResId)
    }

    companion object {
        // Maps a dial-out status code reported by the Zoom SDK to a state.
        @JvmStatic
        fun fromZoomStatusCode(statusCode: Int): DialOutState {

            // Several codes share a state: 1, 2 and 3 give IN_PROGRESS, and 4 and 13 both give
            // BUSY. Codes 7, 12 and 14 to 16, and any unlisted code, give UNKNOWN_ERROR, so the
            // result is never null.
            when (statusCode) {
                0 -> {
                    return IDLE
                }
                1,
                2,
                3 -> {
                    return IN_PROGRESS
                }
                4 -> {
                    return BUSY
                }
                5 -> {
                    return UNAVAILABLE
                }
                6 -> {
                    return HANGUP
                }
                7 -> {
                    return UNKNOWN_ERROR
                }
                8 -> {
                    return SUCCESS
                }
                9 -> {
                    return TIMEOUT
                }
                10 -> {
                    return CANCELLING
                }
                11 -> {
                    return CANCELLED
                }
                12 -> {
                    return UNKNOWN_ERROR
                }
                13 -> {
                    return BUSY
                }
                14,
                15,
                16 ->
                    return UNKNOWN_ERROR
                else ->
                    return UNKNOWN_ERROR
            }
        }
    }
}
