package com.cysadex.meeting;

/**
 * Gets the result of a meeting request once the meeting processor has dealt with it.
 */
public interface MeetingHandler {
    void call(Result result);

    /**
     * The ordinal is the ResultReceiver result code, so the order of the values must not change.
     */
    enum Result {
        SUCCESS,
        FAILURE_NO_PROCESSOR,
        /** The meeting service refused the request; the reason was shown as a toast */
        FAILURE;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }
}
