/*
 * Holds the strings and ints that the app's components share to build, send, filter and read
 * Android intents: action names, extra keys, one category, and int codes for call, media,
 * click-to-dial, send and dial-out results. Most actions and many extra keys are one private
 * prefix plus a dotted segment, and the public *_AUTHORITY constants expose the main segment
 * groups. A sender and a receiver only match when both use the same constant. Because all of these
 * are const vals, their values are compiled into each caller, so changing one means rebuilding the
 * code that uses it.
 */
package com.cysadex.common

/**
 * The object holds only const vals, so callers get each value as a compile-time literal and never
 * go through the object's instance. It has no mutable state and needs no call order.
 */
object Intents {
    /**
     * Every namespaced action and extra in this object is built on this prefix, so changing it
     * renames all of them at once. These are const vals, so the concatenations are folded at
     * compile time; it stands first because Kotlin reads a constant only after its declaration. A manifest
     * intent filter cannot refer to a Kotlin constant, so any action declared in one has to spell
     * out the full string and change along with this.
     */
    private const val AUTHORITY = "com.cysadex.cp.Telkomsel_12501"
    /**
     * Extra keys that carry the prefix and ones that are bare phrases live side by side in this
     * object. Either kind works as a Bundle key, but only the prefixed ones change when the prefix
     * does.
     */
    const val EXTRA_DROP_OTHERS = AUTHORITY + ".call.DROP_OTHERS"
    const val EXTRA_CALL_ID = AUTHORITY + ".pjsip.CALL_ID"
    const val EXTRA_CALL_SEND_VIDEO = AUTHORITY + ".pjsip.SEND_VIDEO"

    // Broadcasts
    const val ACTION_MAILBOXES_CHANGED =
        AUTHORITY + ".MAILBOXES_CHANGED"
    /**
     * Each broadcast action here is matched by exact string in an IntentFilter, so renaming a
     * value silently disconnects every receiver registered for the old text.
     */
    const val ACTION_MESSAGES_CHANGED =
        AUTHORITY + ".MESSAGES_CHANGED"
    const val ACTION_SETTINGS_CHANGED =
        AUTHORITY + ".SETTINGS_CHANGED"
    const val ACTION_CONTACTS_SYNC_IN_PROGRESS = AUTHORITY + ".CONTACTS_SYNC_IN_PROGRESS"
    const val ACTION_CONTACTS_CHANGED =
        AUTHORITY + ".CONTACTS_CHANGED"
    const val ACTION_CDAP_REQUEST_COMPLETE =
        AUTHORITY + ".CdapRequestComplete"
    const val ACTION_DOING_WORK =
        AUTHORITY + ".DOING_WORK"
    const val ACTION_NUM_MISSED_CALLS_CHANGED =
        AUTHORITY + ".NumMissedCallsChanged"
    const val ACTION_CALL_LIST_CHANGED =
        AUTHORITY + ".CALL_LIST_CHANGED"
    /**
     * ACTION_LOGGED_IN and ACTION_CP_LOGGED_IN differ in their path (".LOGGED_IN" against
     * ".call.action.LOGGED_IN"), so a receiver for one never sees the other.
     */
    const val ACTION_LOGGED_IN =
        AUTHORITY + ".LOGGED_IN"
    const val ACTION_CP_LOGGED_IN =
        AUTHORITY + ".call.action.LOGGED_IN"
    const val ACTION_CPU_BOUND_BROADCAST =
        AUTHORITY + ".call.action.CPU_BOUND"
    const val ACTION_COS_CHANGED =
        AUTHORITY + ".COS_CHANGED"
    const val ACTION_CONTACTS_DISPLAY_OPTIONS_CHANGED =
        AUTHORITY + ".CONTACTS_DISPLAY_OPTIONS_CHANGED"
    const val ACTION_EDIT_GROUP_CONTACT =
        AUTHORITY + ".im.action.ACTION_EDIT_GROUP_CONTACT"
    const val ACTION_TOGGLE_SMS_SIP_CAPABILITY =
        AUTHORITY + ".TOGGLE_SMS_SIP_CAPABILITY"
    const val ACTION_NOTIFICATION_BROADCAST =
        AUTHORITY + ".NOTIF_BROADCAST"
    const val ACTION_MESSAGE_LIST_CHANGED =
        AUTHORITY + ".MESSAGE_LIST_CHANGED"
    const val ACTION_RESTORE_MESSAGE_FAILED =
        AUTHORITY + ".RESTORE_MESSAGE_FAILED"
    const val ACTION_SYNC_ACCOUNT_MESSAGES =
        AUTHORITY + ".SYNC_ACCOUNT_MESSAGES_ACTION"
    const val ACTION_COMPLETE_LOGIN =
        AUTHORITY + ".im.action.COMPLETE_LOGIN"
    const val ACTION_CTD_STATUS_CHANGED =
        AUTHORITY + ".CTD_STATUS_CHANGED"
    // generic broadcasts relating to calls
    const val ACTION_BROADCAST_VOIP_CALL_STATE =
        AUTHORITY + ".pjsip.action.CALL_STATE"
    /**
     * Like the other pjsip actions below, this value starts with PJSIP_AUTHORITY plus a dot. That
     * lets a receiver group them by prefix instead of by listing each action.
     */
    const val ACTION_BROADCAST_REG_STATE =
        AUTHORITY + ".pjsip.action.REG_STATE"
    const val ACTION_BROADCAST_INCOMING_VOIP_CALL =
        AUTHORITY + ".pjsip.action.INCOMING_CALL"
    const val ACTION_BROADCAST_MEDIA_STATE =
        AUTHORITY + ".pjsip.action.MEDIA_STATE"
    const val ACTION_BROADCAST_UPDATE_IN_CALL_UI =
        AUTHORITY + ".pjsip.action.UPDATE_IN_CALL_UI"
    const val ACTION_BROADCAST_CELL_CALL_STATE =
        AUTHORITY + ".pjsip.action.CELL_CALL_STATE"
    const val ACTION_BROADCAST_TRANS_FAIL =
        AUTHORITY + ".pjsip.action.TRANS_FAIL"
    const val ACTION_BROADCAST_TRANS_CONNECECTED =
        AUTHORITY + ".pjsip.action.TRANS_CONNECTED"
    // Intent sent when a call is ended or in progress
    const val ACTION_CALL_IN_PROGRESS =
        AUTHORITY + ".pjsip.CallInProgress"
    const val ACTION_NO_CALLS_IN_PROGRESS =
        AUTHORITY + ".pjsip.NoCallsInProgress"
    const val EXTRA_IN_CALL =
        AUTHORITY + ".pjsip.IN_CALL"
    const val ACTION_REJECT =
        AUTHORITY + ".call.action.REJECT"

    // Intents that can be broadcast or sent directly to registered components
    const val ACTION_LOGIN = AUTHORITY + ".im.action.LOGIN"
    /**
     * ACTION_LOGIN and ACTION_CHAT_LOGIN_RESULT use different middle segments (".im.action."
     * against ".im.result."). A prefix test on IM_AUTHORITY matches both, but a test on the
     * ".im.action" path matches only the request.
     */
    const val ACTION_CHAT_LOGIN_RESULT = AUTHORITY + ".im.result.LOGIN"
    const val ACTION_SEND_MESSAGE =
        AUTHORITY + ".im.action.SEND_MESSAGE"
    const val ACTION_RESEND_MESSAGE =
        AUTHORITY + ".im.action.RESEND_MESSAGE"
    const val ACTION_CHAT_STATE_CHANGED =
        AUTHORITY + ".im.action.CHAT_STATE_CHANGED"
    const val ACTION_QUERY_ARCHIVE =
        AUTHORITY + ".im.action.QUERY_ARCHIVE"
    const val ACTION_INFORM_CURRENT_CHAT =
        AUTHORITY + ".im.action.INFORM_CURRENT_CHAT"
    const val ACTION_INCOMING_SIP_SMS =
        AUTHORITY + ".im.action.INCOMING_SIP_SMS"
    const val ACTION_MMS_RECEIVED =
        AUTHORITY + ".im.action.MMS_RECEIVED"
    const val ACTION_RECEIVE_FILE_TRANSFER =
        AUTHORITY + ".im.action.RECEIVE_FILE"
    const val ACTION_SEND_FILE_TRANSFER =
        AUTHORITY + ".im.action.SEND_FILE"
    const val ACTION_RESEND_FILE_TRANSFER =
        AUTHORITY + ".im.action.RESEND_FILE"
    const val ACTION_REMOVE_FROM_ROSTER =
        AUTHORITY + ".im.action.REMOVE_FROM_ROSTER"
    const val ACTION_ADD_TO_ROSTER =
        AUTHORITY + ".im.action.ADD_TO_ROSTER"
    const val ACTION_INVITE_GROUP_CHAT_PARTICIPANTS = AUTHORITY + ".im.action.INVITE_GROUP_CHAT_PARTICIPANTS"
    const val ACTION_SET_GROUP_CHAT_SUBJECT = AUTHORITY + ".im.action.SET_GROUP_CHAT_SUBJECT"
    const val ACTION_BAN_GROUP_CHAT_PARTICIPANT = AUTHORITY + ".im.action.BAN_GROUP_CHAT_PARTICIPANT"
    const val ACTION_SHOW_BAN_FAILED_ERROR = AUTHORITY + ".im.action.SHOW_BAN_FAILED_ERROR"
    const val ACTION_HANDLE_NON_RESPONDING_INVITEES = AUTHORITY + ".im.action.HANDLE_NON_RESPONDING_INVITEES"
    const val ACTION_SEND_ROSTER_RESPONSE =
        AUTHORITY + ".im.action.SEND_ROSTER_RESPONSE"
    const val ACTION_ACKNOWLEDGE_ROSTER_REQUESTS =
        AUTHORITY + ".im.action.ACK_ROSTER_REQUESTS"
    const val ACTION_ACKNOWLEDGE_CHATS =
        AUTHORITY + ".im.action.ACK_CHATS"
    const val ACTION_DELETE_MESSAGE =
        AUTHORITY + ".im.action.DELETE_MESSAGE"
    const val ACTION_DELETE_CONVERSATION =
        AUTHORITY + ".im.action.DELETE_CONVERSATION"
    const val ACTION_CREATE_GROUP_CHAT =
        AUTHORITY + ".im.action.CREATE_GROUP_CHAT"
    const val ACTION_CREATE_GROUP_CONTACT =
        AUTHORITY + ".im.action.CREATE_GROUP_CONTACT"
    const val ACTION_LEAVE_GROUP_CHAT =
        AUTHORITY + ".im.action.LEAVE_GROUP_CHAT"
    const val ACTION_LOGOUT =
        AUTHORITY + ".im.action.LOGOUT"
    /**
     * This extra key sits among the IM actions but is a bare phrase with a space. It is not
     * derived from the prefix, so it stays the same if the prefix changes.
     */
    const val EXTRA_EDITED_JID =
        "edited jid"
    const val ACTION_IM_NOTIF =
        AUTHORITY + ".im.action.IM_NOTIF"
    const val ACTION_NUM_IM_NOTIFICATIONS_CHANGED =
        AUTHORITY + ".NumIMNotificationsChanged"
    const val ACTION_IM_KEEPALIVE =
        AUTHORITY + ".im.action.WAKE"
    const val ACTION_GET_MEETING_VALUES =
        AUTHORITY + ".meeting.action.BROADCAST_CURRENT_VALUES"
    const val ACTION_SDK_INITIALISED =
        AUTHORITY + ".meeting.action.ZOOM_SDK_INIT"
    /**
     * ACTION_REJECTED_MEETING and ACTION_REJECT_MEETING (next) differ only by "ED" in the final
     * segment. Each filter must register the exact one it handles, and the same holds for the
     * cancel pair further down.
     */
    const val ACTION_REJECTED_MEETING =
        AUTHORITY + ".meeting.action.REJECTED_MEETING"
    const val ACTION_REJECT_MEETING =
        AUTHORITY + ".meeting.action.REJECT_MEETING"
    const val ACTION_INVITE_TO_MEETING =
        AUTHORITY + ".intent.action.MeetingInvite"
    const val ACTION_MEETING_WAITING =
        AUTHORITY + ".meeting.action.MEETING_WAITING"
    const val ACTION_DIAL_OUT_STATE_CHANGE =
        AUTHORITY + ".meeting.action.DIAL_OUT_STATE_CHANGE"
    const val ACTION_MEETING_STATE_CHANGE =
        AUTHORITY + ".meeting.action.MEETING_STATE_CHANGE"
    const val ACTION_PARTICIPANT_JOINED_MEETING =
        AUTHORITY + ".meeting.action.PARTICIPANT_JOINED_MEETING"

    /**
     * From here most extra keys are bare phrases, many with spaces. Bundle keys match by exact
     * text, so "conversation id" and "conversation ids" (next) are separate keys. A one-character
     * difference between writer and reader makes the reader see the default value, not an error.
     */
    const val EXTRA_CONVERSATION_ID =
        "conversation id"
    const val EXTRA_CONVERSATION_IDS =
        "conversation ids"
    const val EXTRA_REMOTE_JID =
        "remote jid"
    const val EXTRA_CHAT_STATE =
        "chat state"
    const val EXTRA_RESPONSE =
        "response"
    const val EXTRA_MESSAGE_ID =
        "message id"
    const val EXTRA_DATA =
        "data"
    const val EXTRA_URI =
        "uri"
    /**
     * The key text is "login result", not a form of the constant's name. Anything that matches on
     * the raw string has to use that exact text.
     */
    const val EXTRA_RESULT =
        "login result"
    /**
     * The key is the single word "code". It is only unique within one intent's extras, so two
     * values put under it on the same intent overwrite each other.
     */
    const val EXTRA_REG_RESULT_CODE =
        "code"
    const val EXTRA_REMOVE_ACCOUNT =
        "remove account"
    const val EXTRA_USER_SIGNED_OUT =
        "user signed out"
    const val EXTRA_FROM_NOTIFICATION =
        "from notification"
    const val EXTRA_USER_DRIVEN_LOGIN =
        "user driven login"
    const val EXTRA_ITEM_ID =
        "item id"
    const val EXTRA_FEEDBACK_NOTIFICATION =
        "notification action"
    const val EXTRA_RESULT_RECEIVER =
        "result_receiver"
    const val EXTRA_CONVERSATION_SUMMARY_TYPE =
        "conversation_summary_type"
    const val EXTRA_FILE_TRANSFER_ID =
        "file transfer id"
    const val EXTRA_FILE_URI =
        "file uri"
    const val EXTRA_NEXT_INTENT =
        "nextIntent"
    /**
     * This key carries the prefix even though the keys around it are bare phrases.
     */
    const val EXTRA_IS_FIRST_ACTIVITY =
        AUTHORITY + ".IsFirstActivity"
    const val EXTRA_AUTH_USER_NAME =
        "auth_user_name"
    const val EXTRA_SMS_FROM =
        "sms from"
    const val EXTRA_SMS_MESSAGE =
        "sms message"
    const val EXTRA_MAILBOXID =
        "mailbox_id"
    const val EXTRA_PASSWORD =
        "password"
    const val EXTRA_NICKNAME =
        "nickname"
    const val EXTRA_START_DIALOG_TAG =
        "start dialog"
    const val EXTRA_READ_ONLY =
        "read only"
    const val EXTRA_SYNC_DONE =
        "syncdone"
    const val EXTRA_NUMBERS_ONLY =
        "with numbers only"
    const val EXTRA_SEND_AS =
        "send_as"
    const val EXTRA_SMS_CALL_ID =
        "sms in reply to"
    /**
     * The held, merged and SIP call-id keys all share the ".pjsip." path with EXTRA_CALL_ID. They
     * are still four distinct Bundle keys, so one intent can carry several call ids at once.
     */
    const val EXTRA_HELD_CALL_ID =
        AUTHORITY + ".pjsip.HELD_CALL_ID"
    const val EXTRA_MERGED_CALL_ID =
        AUTHORITY + ".pjsip.MERGED_CALL_ID"
    const val EXTRA_SIP_CALL_ID =
        AUTHORITY + ".pjsip.SIP_CALL_ID"
    /**
     * The key's text equals the constant's own name and has no prefix, so it does not follow
     * prefix changes.
     */
    const val EXTRA_ANSWER_CALL_ID =
        "EXTRA_ANSWER_CALL_ID"
    const val EXTRA_MUTE =
        AUTHORITY + ".pjsip.MUTE"
    const val EXTRA_MSG_ID =
        AUTHORITY + ".MessageId"
    const val EXTRA_FOLDER =
        AUTHORITY + ".Folder"
    const val EXTRA_NULL =
        AUTHORITY + ".Null"
    /**
     * EXTRA_TAB_TO_OPEN (".TabId") is a leading substring of EXTRA_TAB_TO_FOCUS (".TabIdToFocus").
     * Bundle keys are compared whole, so the two never clash.
     */
    const val EXTRA_TAB_TO_OPEN =
        AUTHORITY + ".TabId"
    const val EXTRA_CHAT_ADDRESS_KEY =
        AUTHORITY + ".ChatAddressKey"
    const val EXTRA_FORWARDING_NUMBER =
        AUTHORITY + ".CallManagerForwardingNumber"
    const val EXTRA_USER_CHANGED_FORWARD =
        AUTHORITY + ".UserChangedForward"
    const val EXTRA_EAS_VERSION =
        "EXTRA_EAS_VERSION"
    const val EXTRA_INHIBIT_CLICK_HANDLER =
        "inhibit_click_handler"
    const val EXTRA_DIAL_OUT_STATE =
        "dial-out state"
    const val EXTRA_MEETING_STATE =
        "meeting state"
    const val EXTRA_IS_WAITING_MEETING =
        AUTHORITY + "meeting is waiting"
    const val EXTRA_IS_VIDEO_ENABLED =
        "is_video_enabled"
    /**
     * The action ACTION_RETURN_TO_CALL (".call.action.RETURN_TO_CALL") and the extra
     * EXTRA_RETURN_TO_CALL (".pjsip.RETURN_TO_CALL") have different strings. Using one where the
     * other is expected finds nothing.
     */
    const val ACTION_RETURN_TO_CALL =
        AUTHORITY + ".call.action.RETURN_TO_CALL"
    // Extras for contact broadcasts and file sharing
    const val EXTRA_CONTACT_NUMBER_KEY =
        AUTHORITY + ".ContactNumber"
    const val EXTRA_CONTACT_NAME_KEY =
        AUTHORITY + ".ContactNameKey"
    const val EXTRA_CONTACT_FAMILY_NAME_KEY =
        AUTHORITY + ".ContactFamilyName"
    const val EXTRA_CONTACT_GIVEN_NAME_KEY =
        AUTHORITY + ".ContactGivenName"
    const val EXTRA_CONTACT_NUMBER_TYPE_KEY =
        AUTHORITY + ".ContactNumberType"
    const val EXTRA_CONTACT_LOOKUP_URI =
        AUTHORITY + ".ContactLookupUri"

    const val EXTRA_IS_MEETING =
        "is meeting"
    const val EXTRA_MEETING_ID =
        "meeting id"
    const val EXTRA_PREVENT_CHAT =
        "prevent chat"
    const val EXTRA_PARTICIPANT_NAME =
        "participant name"

    /**
     * These four group-contact keys are upper-case bare words. Bundle keys are case-sensitive, so
     * "GROUP_CONTACT_ID" and "group_contact_id" would be two keys.
     */
    const val EXTRA_GROUP_CONTACT_MEMBER = "GROUP_CONTACT_MEMBER"
    const val EXTRA_GROUP_CONTACT_ID = "GROUP_CONTACT_ID"
    const val EXTRA_GROUP_CONTACT_NAME = "GROUP_CONTACT_NAME"
    const val EXTRA_GROUP_CONTACT_EDIT = "GROUP_CONTACT_EDIT"

    const val EXTRA_MEETING_INVITE_TAB = "meeting invite tab"
    const val EXTRA_MEETING_INVITEES = "meeting invitees"

    const val EXTRA_ERROR_MESSAGE = "error_message_id"

    const val EXTRA_WORK_ITEM_NAME = "work_item_name"

    const val EXTRA_RETRY_CALL_ON_NATIVE =
        AUTHORITY + ".RetryCallOnNative"
    const val EXTRA_IS_GEOLOCATION_CALL =
        AUTHORITY + ".Geolocation"

    /**
     * The call-control actions here share the ".call.action." path. For example, ACTION_HANGUP
     * starts with CALL_AUTHORITY + ".". A startsWith check should include that trailing dot so it
     * does not also match some longer first segment such as ".callX".
     */
    const val ACTION_CALL =
        AUTHORITY + ".call.action.CALL"
    const val ACTION_REGISTER = AUTHORITY + ".call.action.REGISTER"
    const val ACTION_UNREGISTER = AUTHORITY + ".call.action.UNREGISTER"
    const val ACTION_KICK_REGISTER = AUTHORITY + ".call.action.KICK_REGISTER"
    const val ACTION_UNREGISTER_AND_CLEAR_PPS_DATA = AUTHORITY + ".call.action.UNREGISTER_AND_CLEAR_PPS_DATA"
    const val ACTION_GET_PPS_CONFIG = AUTHORITY + ".call.action.GET_PPS_CONFIG"
    /**
     * The value ends in "PPS_CONFIG_GOT", not the constant's name. Manifest entries and logs show
     * that text.
     */
    const val ACTION_PPS_CONFIG_RETRIEVE = AUTHORITY + ".call.action.PPS_CONFIG_GOT"

    const val ACTION_HANGUP = AUTHORITY + ".call.action.HANGUP"
    const val ACTION_HANGUP_ALL_CALLS = AUTHORITY + ".call.action.HANGUP_ALL_CALLS"
    const val ACTION_ANSWER_CALL = AUTHORITY + ".call.action.ANSWER_CALL"
    const val ACTION_MUTE_CALL = AUTHORITY + ".call.action.MUTE"
    const val ACTION_CALL_HOLD = AUTHORITY + ".call.action.CALL_HOLD"
    const val ACTION_SWITCH_CALL = AUTHORITY + ".call.action.SWITCH_CALL"
    const val ACTION_MERGE_CALLS = AUTHORITY + ".call.action.MERGE_CALLS"
    const val ACTION_ATTENDED_CALL_TRANSFER = AUTHORITY + ".call.action.ATTENDED_CALL_TRANSFER"
    const val ACTION_CONTINUE_POSTDIAL = AUTHORITY + ".call.action.CONTINUE_POSTDIAL"
    const val ACTION_FOREGROUND_CALL = AUTHORITY + ".call.action.FOREGROUND_CALL"
    const val ACTION_BACKGROUND_CALL = AUTHORITY + ".call.action.BACKGROUND_CALL"
    const val ACTION_RESOLVE_CALLS = AUTHORITY + ".call.action.RESOLVE_CALLS"
    /**
     * Although listed among the call actions, this value uses the ".meeting.action." path. A
     * prefix test on MEETING_AUTHORITY matches it, and one on CALL_AUTHORITY does not.
     */
    const val ACTION_RETURN_TO_MEETING = AUTHORITY + ".meeting.action.RETURN_TO_MEETING"

    const val ACTION_USER_NOT_PRESENT = AUTHORITY + ".call.action.USER_NOT_PRESENT"

    const val ACTION_JOIN_EXISTING_MEETING = AUTHORITY + ".meeting.action.JOIN_EXISTING_MEETING"
    const val ACTION_JOIN_NEW_MEETING = AUTHORITY + ".meeting.action.JOIN_NEW_MEETING"
    const val ACTION_END_CURRENT_METTING = AUTHORITY + ".meeting.action.END_CURRENT_MEETING"

    /**
     * These two notification actions have no group segment, so none of the *_AUTHORITY prefixes
     * below matches them.
     */
    const val ACTION_DESTROY_CALL_NOTIFICATION = AUTHORITY + ".DESTROY_CALL_NOTIFICATION"
    const val ACTION_DESTROY_VM_NOTIFICATION = AUTHORITY + ".DESTROY_VM_NOTIFICATION"

    const val ACTION_FORWARDING_NUMBER_REJECTED = AUTHORITY + ".FORWARDING_NUMBER_REJECTED"

    /**
     * This action and ACTION_VIDEO_ENABLED are bare strings with no prefix, unlike most actions in
     * this object.
     */
    const val ACTION_CONTACTS_PERMISSION_GRANTED = "contacts_permission_granted"

    const val ACTION_VIDEO_ENABLED = "video_enabled"

    const val ACTION_CANCEL_MEETING = AUTHORITY + ".meeting.action.CANCEL_MEETING"
    const val ACTION_CANCELED_MEETING = AUTHORITY + ".meeting.action.CANCELED_MEETING"

    /**
     * ACTION_CALL_STATUS ends ".CALL_STATUS" and EXTRA_CALL_STATUS ends ".CallStatus". They are
     * different strings, so the action name cannot be used as the extra key.
     */
    const val ACTION_CALL_STATUS = AUTHORITY + ".CALL_STATUS"
    const val EXTRA_CALL_STATUS = AUTHORITY + ".CallStatus"

    const val EXTRA_PROXY_INDEX = AUTHORITY + ".pjsip.PROXY_INDEX"

    const val ACTION_ACCOUNT_REMOVED = AUTHORITY + ".AccRemoved"
    const val ACTION_ON_NATIVE_SENT = AUTHORITY + ".im.action.ON_NATIVE_SENT"
    const val ACTION_ON_SIP_RESPONSE = AUTHORITY + ".im.action.ON_SIP_RESPONSE"
    /**
     * The three rating actions share the ".rating.action." path and so fall under
     * RATING_AUTHORITY.
     */
    const val ACTION_RESPOND_WITH_NO = AUTHORITY + ".rating.action.RESPOND_WITH_NO"
    const val ACTION_RESPOND_WITH_NEVER_AGAIN = AUTHORITY + ".rating.action.RESPOND_WITH_NEVER_AGAIN"
    const val ACTION_RATING_ICON_DISMISSAL = AUTHORITY + ".rating.action.RATING_ICON_DISMISSAL"

    const val EXTRA_SMS_STATUS_CODE = "sms status code"
    const val EXTRA_SMS_STATUS_REASON = "sms status reason"
    const val EXTRA_REMOTE_JIDS = "remote jids"
    const val EXTRA_SCHEDULED_MEETING = "meeting"
    const val EXTRA_SCHEDULED_MEETINGS = "scheduled meetings"
    const val EXTRA_CTD_STATUS = "ctdstatus"
    /**
     * The click-to-dial status codes run from 1 to 16, each a distinct int, and none is 0. A
     * reader that fetches EXTRA_CTD_STATUS with a default of 0 can tell a missing status from any
     * real one. Note that the numeric order differs from the listing order below, for example 12
     * appears before 11.
     */
    const val EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE = 1
    const val EXTRA_CTD_STATUS_CALLING_SOURCE = 2
    const val EXTRA_CTD_STATUS_SOURCE_NO_ANSWER = 3
    const val EXTRA_CTD_STATUS_SOURCE_BUSY = 4
    const val EXTRA_CTD_STATUS_CALLING_TARGET = 5
    const val EXTRA_CTD_STATUS_TARGET_NO_ANSWER = 6
    const val EXTRA_CTD_STATUS_TARGET_BUSY = 7
    const val EXTRA_CTD_STATUS_CONNECTED = 8
    const val EXTRA_CTD_STATUS_USER_TERMINATED = 9
    const val EXTRA_CTD_STATUS_CALL_ENDED = 10
    // Wildcard status code used when the state of the call is otherwise undetectable
    const val EXTRA_CTD_STATUS_UNKNOWN = 12
    const val EXTRA_CTD_STATUS_CODING_ERROR = 11
    const val EXTRA_CTD_STATUS_CALL_FAILED = 13
    const val EXTRA_CTD_STATUS_CALL_AUTONOMOUS = 14
    const val EXTRA_CTD_STATUS_SOURCE_NOT_VALID = 15
    const val EXTRA_CTD_STATUS_TARGET_NOT_VALID = 16
    /**
     * This local-address key is prefixed under ".pjsip.", while the contact-id key on the next
     * line is the bare "contact_id".
     */
    const val EXTRA_LOCAL_ADDRESS = AUTHORITY + ".pjsip.LOCAL_ADDRESS"
    const val EXTRA_CONTACT_ID = "contact_id"

    const val EXTRA_CDAP_LIST = AUTHORITY + ".CdapList"
    const val EXTRA_CDAP_RESULT = AUTHORITY + ".CdapResult"

    const val EXTRA_DIVERSION = AUTHORITY + ".pjsip.DIVERSION"
    const val EXTRA_ALERT_INFO = AUTHORITY + ".pjsip.ALERT_INFO"
    const val EXTRA_ID_URI = AUTHORITY + ".pjsip.EXTRA_ID_INFO"
    const val EXTRA_REJECTING = AUTHORITY + ".pjsip.Rejecting"
    const val EXTRA_LAST_STATUS = AUTHORITY + ".pjsip.LAST_STATUS"
    // This extra is used by intents that want to differentiate
    // outgoing calls from incoming ones.
    const val EXTRA_OUTGOING_UNANSWERED =
        AUTHORITY + ".pjsip.OUTGOING_UNANSWERED"
    /**
     * The duration and registration extras share the ".pjsip." path. Registration state, flag and
     * expiry are three separate keys and each has to be put and read by itself.
     */
    const val EXTRA_CALL_DURATION = AUTHORITY + ".pjsip.CALL_DURATION"
    const val EXTRA_REG_IS_REG = AUTHORITY + ".pjsip.IS_REG"
    const val EXTRA_REG_STATE = AUTHORITY + ".pjsip.REG_STATE"
    const val EXTRA_REG_EXPIRES = AUTHORITY + ".pjsip.REG_EXPIRES"
    const val EXTRA_TAB_TO_FOCUS = AUTHORITY + ".TabIdToFocus"

    const val ACTION_CALL_MANAGER_CHANGED = AUTHORITY + ".CALL_MANAGER_CHANGED"
    const val ACTION_USER_CHANGED_CALL_MANAGER = AUTHORITY + ".USER_CHANGED_CALL_MANAGER"
    const val EXTRA_PROFILE_NAME = AUTHORITY + ".CallManagerProfileName"

    /**
     * EXTRA_MAILBOX_ID (".MailboxId" with the prefix) and EXTRA_MAILBOXID ("mailbox_id") are two
     * unrelated keys despite the similar names. A writer and a reader must use the same constant
     * or the value goes unseen.
     */
    const val EXTRA_PLAY_ON_LOAD = AUTHORITY + ".PlayPressed"
    const val EXTRA_MAILBOX_ID = AUTHORITY + ".MailboxId"
    const val EXTRA_MAILBOX_NUMBER = AUTHORITY + ".MailboxNumber"

    const val EXTRA_RECEIVER = "receiver"
    const val EXTRA_CALL_TRANSFER = AUTHORITY + ".call.CALL_TRANSFER"

    /**
     * At -1 this sits below every call-state, media and status code in this object. When it is
     * passed as the default to getIntExtra, a result of -1 shows that the extra was absent.
     */
    const val NO_CALL = -1

    /**
     * The call states run from 0 to 6 in lifecycle order, from idle through calling, incoming,
     * early, connecting and confirmed to disconnected. The custom hangup state below is 100,
     * outside that range, so it cannot collide with them. Senders and receivers compare these as
     * plain ints, so renumbering one breaks any code built against the old value.
     */
    const val CALL_STATE_NULL = 0
    const val CALL_STATE_CALLING = 1
    const val CALL_STATE_INCOMING = 2
    const val CALL_STATE_EARLY = 3
    const val CALL_STATE_CONNECTING = 4
    const val CALL_STATE_CONFIRMED = 5
    const val CALL_STATE_DISCONNECTED = 6

    // Custom local hangup state.
    const val CALL_STATE_LOCAL_HANGUP = 100

    const val EXTRA_ECM_FORWARD_NO_ANSWER = AUTHORITY + ".EcmForwardNoAnswer"

    const val EXTRA_RES_ID = "resid"

    const val EXTRA_REGISTRATION_LOGGING = "registration_log"

    // Codec media direction
    const val MEDIA_DIR_TX = 1
    const val MEDIA_DIR_RX = 2
    /**
     * The values are chosen so that BOTH equals TX and RX combined bitwise (1 | 2 = 3).
     */
    const val MEDIA_DIR_BOTH = 3

    // Media states
    const val MEDIA_STATUS_NONE = 0
    /**
     * The media statuses run from 0 to 4, with NONE at 0. That is also what getIntExtra returns
     * when given 0 as its default and the extra is missing.
     */
    const val MEDIA_STATUS_ACTIVE = 1
    const val MEDIA_STATUS_LOCAL_HOLD = 2
    const val MEDIA_STATUS_REMOTE_HOLD = 3
    const val MEDIA_STATUS_ERROR = 4

    const val EXTRA_IS_EMERGENCY_CALL = AUTHORITY + ".EmergencyCall"
    const val EXTRA_LOCATION = AUTHORITY + ".Location"
    const val EXTRA_ADD_MY_PHONE = AUTHORITY + ".AddMyPhone"
    const val EXTRA_RETRY_WITHOUT_LOCATION = AUTHORITY + ".RetryWithoutLocation"

    /**
     * This category is a bare string. Android matches an implicit intent to a filter only if the
     * filter lists every category the intent carries, so a filter missing this exact text will not
     * receive such intents.
     */
    const val CATEGORY_CHANGE_PASSWORD = "CATEGORY_CHANGE_PASSWORD"
    const val EXTRA_CHANGE_PASSWORD = AUTHORITY + ".ChangePassword"
    const val EXTRA_CHANGE_SECURITY_EMAIL = AUTHORITY + ".ChangeSecurityEmail"

    const val EXTRA_FILE_PATH = AUTHORITY + ".FilePath"

    const val EXTRA_SMS_RESPONSE_TARGET = "sms response target"

    /**
     * The two tab values are 1 and 2, so 0 is free to stand for "no tab chosen" when read with
     * that default.
     */
    const val MEETING_INVITE_IM_TAB = 1
    const val MEETING_INVITE_URL_TAB = 2

    /**
     * Success is 0 and error is 1. A check should compare against these constants, not treat any
     * nonzero value as success.
     */
    const val MAKE_CALL_SUCCESS = 0
    const val MAKE_CALL_ERROR = 1

    // How a message is to be sent
    const val SEND_AS_NOT_YET_DECIDED = 0
    /**
     * The real sending choices start at 1 because 0 is reserved for NOT_YET_DECIDED. For example,
     * a read with a default of 0 and no extra present yields "not yet decided", not individual IM.
     */
    const val SEND_AS_INDIVIDUAL_IM = 1
    const val SEND_AS_GROUP_CHAT = 2
    const val SEND_AS_SMS = 3
    const val SEND_AS_MMS = 4

    const val EXTRA_CALL_STATS = AUTHORITY + ".pjsip.CALL_STATS"

    const val EXTRA_MMS_STATUS_CODE = "mms status code"

    // Extras for attachments in MMS
    const val EXTRA_MMS_ATTACHMENT = "mms attachment extra"
    const val EXTRA_MMS_CONTENT_URI = "MmsContentUri"

    const val EXTRA_IN_PROGRESS = "in_progress"

    // Intents for sharing from external apps
    const val EXTRA_ATTACHMENT = "attachment"
    const val EXTRA_SHARE_INFO = "share info"
    const val EXTRA_SHARED_TEXT = "shared text"
    const val EXTRA_TEXT_TO_COPY = "text to copy"
    const val EXTRA_ACTION_COPY = "action copy"
    const val EXTRA_SHARED_FILE = "shared file"

    /**
     * These three values are bare strings with no prefix. ACTION_NOTIFY_CALL_EVENT and
     * ACTION_CANCEL_PERSISTENT_CALL_EVENT therefore do not follow a prefix change.
     */
    const val CALL_EVENT_EXTRA = "CallEvent"
    const val ACTION_NOTIFY_CALL_EVENT = "NotifyPersistentCallEvent"
    const val ACTION_CANCEL_PERSISTENT_CALL_EVENT = "CancelPersistentCallEvent"
    /**
     * These pjsip extras share the ".pjsip." path with EXTRA_CALL_ID and the pjsip actions.
     * EXTRA_CALL_STATE holds the CALL_STATE_* ints, and the media extras pair with the MEDIA_*
     * ints by name.
     */
    const val EXTRA_CALL_STATE = AUTHORITY + ".pjsip.CALL_STATE"
    const val EXTRA_MEDIA_DIR = AUTHORITY + ".pjsip.MEDIA_DIR"
    const val EXTRA_MEDIA_STATE = AUTHORITY + ".pjsip.MEDIA_STATE"
    const val EXTRA_REMOTE_VIDEO = AUTHORITY + ".pjsip.REMOTE_VIDEO"
    const val EXTRA_CALL_HOLD = AUTHORITY + ".pjsip.CALL_HOLD"
    const val EXTRA_CALL_SHOW_DIALOG = AUTHORITY + ".pjsip.SHOW_DIALOG"
    const val EXTRA_USER_NAME = "user_name"

    /**
     * Each authority is the prefix plus one segment. Actions and extras built from the same
     * segment both start with it, so startsWith(PJSIP_AUTHORITY) matches
     * ACTION_BROADCAST_REG_STATE and EXTRA_CALL_ID alike. A test meant for actions only should add
     * ".action" to the prefix.
     */
    const val CALL_AUTHORITY = AUTHORITY + ".call"
    const val IM_AUTHORITY = AUTHORITY + ".im"
    const val PJSIP_AUTHORITY = AUTHORITY + ".pjsip"
    const val MEETING_AUTHORITY = AUTHORITY + ".meeting"
    const val RATING_AUTHORITY = AUTHORITY + ".rating"

    // Whether a dial-out attempt was handled
    const val DIAL_OUT_RESULT_HANDLED = 0
    /**
     * Handled is 0 and unhandled is 1, which is the same numbering as the make-call success and
     * error codes above.
     */
    const val DIAL_OUT_RESULT_UNHANDLED = 1

    /**
     * The click-to-dial target and source keys are all prefixed and distinct. Target string and
     * target number, for example, are separate keys that can both be present on one intent.
     */
    const val EXTRA_CTD_TARGET_STRING = AUTHORITY + ".CTDTargetString"
    const val EXTRA_IS_TRASH = AUTHORITY + ".IsTrash"
    const val EXTRA_CTD_TARGET_NUMBER = AUTHORITY + ".CTDTargetNumber"
    const val EXTRA_CTD_SOURCE_NAME = AUTHORITY + ".CTDSourceName"
    const val EXTRA_CTD_SOURCE_NUMBER = AUTHORITY + ".CTDSourceNumber"
    const val EXTRA_FORCE_ADD_ACCOUNT = AUTHORITY + ".ForceAddAccount"

    /**
     * "nick" and the "nickname" key above are different Bundle keys, so each reader must use the
     * constant its writer used.
     */
    const val EXTRA_NICK = "nick"

    const val EXTRA_SUBJECT = "subject"

    /**
     * This bare key has no prefix. It is not tied to AUTHORITY, so a prefix change leaves it
     * unchanged.
     */
    const val OTP_REG_STATE_CHANGE = "otp_reg_state_change"
    const val EXTRA_CALL_COMPLETED_ELSEWHERE = "com.cysadex.cp.Telkomsel_12501.EXTRA_CALL_COMPLETED_ELSEWHERE"
    const val EXTRA_RETURN_TO_CALL = AUTHORITY + ".pjsip.RETURN_TO_CALL"

    /**
     * The work-item-category and app-initialisation keys are prefixed, while the captive-portal
     * and launched-from-settings keys that follow are bare strings. Each pair of writer and reader
     * just has to agree on the same constant.
     */
    const val EXTRA_WORK_ITEM_CATEGORIES = AUTHORITY + ".WorkItemCategories"
    const val EXTRA_IS_APP_INITIALIZATION = AUTHORITY + ".IsAppInitialization"
    const val EXTRA_CAPTIVE_PORTAL = "captive_portal"
    const val EXTRA_LAUNCHED_FROM_SETTINGS = "LaunchedFromSettings"

    // Set when the SDK has been initialised
    const val EXTRA_SDK_INIT_SUCCESS = AUTHORITY + "sdk initialised"

    const val EXTRA_SDK_PERM_FAIL = AUTHORITY + "sdk permanently failed"
}
