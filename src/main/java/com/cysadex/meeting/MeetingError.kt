package com.cysadex.meeting

import android.content.Context
import android.widget.Toast

import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.network.NetworkRepository

import kotlin.jvm.JvmStatic

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Errors that can occur with meetings. Every value has an associated string resource id with the
 * text to show to the user when the error is displayed as a toast.
 */
enum class MeetingError(val resourceId: Int): KoinComponent {
    /**
     * Several values share one string, so the user may see the same text for different errors.
     */
    BACK_LEVEL_USER(R.string.meeting_error_backlevel),
    COMMPORTAL(R.string.meeting_error_server),
    UNKNOWN_CALL(R.string.meeting_error_unknown),
    NOT_AUTHENTICATED(R.string.meeting_error_unknown),
    USER_REJECTED(R.string.meeting_error_uplift_rejected),
    ZOOM_SDK_ERROR(R.string.meeting_error_unknown),
    ZOOM_TIMEOUT(R.string.meeting_error_zoom_timeout),
    INVALID_MEETING_OPTIONS(R.string.meeting_error_invalid_options),
    START_DATE_IN_THE_PAST(R.string.meeting_error_date_in_the_past),
    UNEXPECTED_LOGOUT(R.string.meeting_error_unknown),
    NOT_PERMITTED(R.string.meeting_error_unknown),
    ACCESSION_LOGGED_OUT(R.string.meeting_error_unknown),
    INVALID_TOKEN(R.string.meeting_error_server),
    MEETING_PROCESSOR_IS_NULL(R.string.meeting_error_null_meeting_processor),
    UNKNOWN(R.string.meeting_error_unknown),
    NATIVE_UPLIFT_CANCELLED(R.string.meeting_error_upliftee_cancelled);

    /** Display the string corresponding to this error as a toast **/
    fun displayToast(context: Context) {
        val toastDisplayer = ToastDisplayer(context)
        // NetworkRepository is looked up from Koin on every call, so it must be registered before
        // a toast is shown.
        val networkRepository: NetworkRepository = get()
        // When offline, show the network error instead of this error's text.
        if (networkRepository.isConnected) {
            toastDisplayer.showToast(resourceId, Toast.LENGTH_LONG)
        } else {
            toastDisplayer.showToast(R.string.ERROR_NETWORK_ERROR, Toast.LENGTH_LONG)
        }
    }

    companion object {
        // Zoom error codes that mean the token is invalid
        private const val INVALID_TOKEN_ERROR_CODE_1 = 112
        private const val INVALID_TOKEN_ERROR_CODE_2 = 1006
        /** Convert a ZoomSDKError into a MeetingError **/
        @JvmStatic
        fun fromZoomError(errorCode: Int): MeetingError {
            // 300 maps to INVALID_MEETING_OPTIONS and 5003 to ZOOM_TIMEOUT. Any code not listed
            // maps to ZOOM_SDK_ERROR.
            return when (errorCode) {
                300 -> INVALID_MEETING_OPTIONS
                INVALID_TOKEN_ERROR_CODE_1, INVALID_TOKEN_ERROR_CODE_2 -> INVALID_TOKEN
                5003 -> ZOOM_TIMEOUT
                else ->                    // All other codes go to this value
                    ZOOM_SDK_ERROR
            }
        }
    }
}
