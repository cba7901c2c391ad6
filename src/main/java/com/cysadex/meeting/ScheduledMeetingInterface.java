package com.cysadex.meeting;

import android.os.Parcelable;

import com.cysadex.cp.Telkomsel_12501.R;

/**
 * The details of a scheduled meeting
 */
public interface ScheduledMeetingInterface extends Parcelable
{
    /**
     * @return ID of a scheduled meeting
     */
    String getId();

    /**
     * @return starting time of a scheduled meeting
     */
    long getStartTime();

    /**
     * @return ending time of a scheduled meeting
     */
    long getEndTime();

    /**
     * @return topic of a scheduled meeting
     */
    String getTopic();

    /**
     * @return if a scheduled meeting is recurring
     */
    boolean isRecurring();

    /**
     * @return time zone id of a scheduled meeting
     */
    String getTimeZoneId();

    /**
     * @return original meeting number of a scheduled meeting
     */
    String getOriginalMeetingNumber();

    /**
     * @return password of a scheduled meeting
     */
    String getPassword();

    /**
     * @return if the scheduled meeting uses the personal meeting ID or not
     */
    boolean usePersonalMeetingId();

    /**
     * @return if the scheduled meeting allows the participant to join the meeting before the
     *         host or not
     */
    boolean joinBeforeHost();

    /**
     * @return if the scheduled meeting is set with host video off
     */
    boolean isHostVideoOff();

    /**
     * @return if the scheduled meeting is set with participant video off
     */
    boolean isParticipantVideoOff();

    /**
     * @return the audio option (VOIP, telephone or both) of the scheduled meeting
     */
    AudioOption getAudioOption();

    /**
     * Enum representing the audio option of a scheduled meeting
     */
    enum AudioOption
    {
        /**
         * Each option carries the string resource ID of its display label.
         */
        VOIP_ONLY(R.string.schedule_meeting_audio_option_voip_only),
        TELEPHONE_ONLY(R.string.schedule_meeting_audio_option_telephone_only),
        BOTH(R.string.schedule_meeting_audio_option_both);

        /**
         * A string resource ID, resolved to text by the caller through the resources.
         */
        private final int resourceId;
        AudioOption(int resourceId)
        {
            this.resourceId = resourceId;
        }

        /**
         * Returns the label resource for this option. Callers pass it to getString or an
         * equivalent lookup to display the text.
         */
        public int getResourceId()
        {
            return resourceId;
        }
    }
}
