/*
 * Holds the preference key names used across the app and wraps one SharedPreferences file, named
 * from AUTHORITY, with typed get, put, contains and remove helpers. Every helper goes through the
 * prefs getter, which fetches the file from App.context on each access, so App.context must be set
 * before any call. Writes use apply(), which updates the in-memory copy at once and writes to disk
 * in the background. dumpSharedPreferences walks every preferences file in the app's data
 * directory and formats each one through logPrefs, masking four secret keys.
 */
package com.cysadex.common

import android.content.Context
import android.content.SharedPreferences
import com.cysadex.global.App
import java.io.File

object Constants {

    /**
     * Most keys below are built by prefixing this string, so changing it renames those keys and
     * leaves values already stored under the old names unread. FileProvider also derives its
     * authority from it.
     */
    const val AUTHORITY = "com.cysadex.cp.Telkomsel_12501"

    /**
     * Name of the file behind prefs; with AUTHORITY as shown it is
     * "com.cysadex.cp.Telkomsel_12501.VMSharedPrefs", stored on disk as that name plus .xml.
     */
    const val PREFERENCES_NAME = "$AUTHORITY.VMSharedPrefs"

    @JvmField
    val ACCOUNT_TYPE = AUTHORITY.replace("com\\.metaswitch\\.(cp|vm)\\.".toRegex(), "com.cysadex.") + ".account"

    const val NO_AVATAR_PATH = "noAvatarPath"

    /**
     * Keys mix two forms: most are prefixed with AUTHORITY, while some, such as
     * PREF_REMEMBER_PASSWORD, are bare strings. The exact text is what is stored, so neither form
     * can change without losing existing values.
     */
    const val PREF_DYNAMIC_CDAP_ID = "$AUTHORITY.dynamicCdapId"

    /**
     * logPrefs masks the value of this key, as it does for PREF_IM_PASSWORD,
     * PREF_ANALYTICS_BASE_ID and PREF_AMEET_OPTIONS_SECRET.
     */
    const val PREF_DYNAMIC_PASSWORD = "$AUTHORITY.dynamicPassword"

    const val PREF_DYNAMIC_SUBSCRIBER = "$AUTHORITY.dynamicSubscriber"

    const val PREF_REMEMBER_PASSWORD = "remember password"

    const val PREF_MAILBOX_FOR_SAVED_PASSWORD = "saved mailbox"

    const val PREF_URI_FOR_SAVED_PASSWORD = "saved uri"

    const val PREF_MOBILE_NUMBER = "mobilenumber"

    const val PREF_OFF_NET_SIM_NUMBER = "off net sim number"

    const val PREF_ACCESS_NUMBER = "access number"

    const val PREF_IM_ADDRESS = "im_address"

    const val PREF_IM_PASSWORD = "im_password"

    const val PREF_MAILBOX_ID = "$AUTHORITY.MailboxId"

    const val PREF_FIRST_LOGIN = "$AUTHORITY.FirstLogin"

    const val PREF_IM_SIGNED_OUT = "signed out"

    const val PREF_GROUP_CHAT_ENABLED = "isGroupIMAllowed"

    const val PREF_IM_ENABLED = "isIMAllowed"

    const val PREF_LAST_BG_CONTACTS_UPDATE = "$AUTHORITY.LastBGContactsUpdateTime"

    const val PREF_LAST_CP_CONTACTS_UPDATE = "$AUTHORITY.LastCPContactsUpdateTime"

    const val PREF_NUM_CP_CONTACTS = "$AUTHORITY.NumberCpContacts"

    const val PREF_LAST_LOGGED_IN_IM_ADDRESS = "$AUTHORITY.LastLoggedInImAddress"

    const val PREF_DISPLAY_CONTACTS_WITHOUT_ACCOUNT = "$AUTHORITY.DisplayContactsWithoutAccount"

    const val PREF_HIDE_CONTACTS_ACCOUNTS = "$AUTHORITY.HideContactsAccounts"

    const val PREF_CARRIER_EULA_REVISION = "$AUTHORITY.EULARevision"

    const val PREF_AGREED_CARRIER_EULA = "$AUTHORITY.PrefsCarrierEULA"

    const val PREF_APP_EULA_REVISION = "$AUTHORITY.AppEULARevision"

    const val PREF_AGREED_EULA = "$AUTHORITY.PrefsEULA"

    const val PREF_AGREED_SIGNUP = "$AUTHORITY.Signup"

    const val PREF_SYNC_PIN_AND_PASSWORD = "$AUTHORITY.SyncPINAndPassword"

    const val PREF_UNAVAILABLE_TEXT_BASE =       "$AUTHORITY.UnavailableText"
    const val PREF_SIP_CALL_ID =                 "SipCallID"
    const val PREF_SPNAME_BASE =                 "$AUTHORITY.SPName"
    const val PREF_XMPP_RESOURCE_ID =            "xmpp resource id"
    const val PREF_LAST_ARCHIVED_MESSAGE_RECEIVED = "$AUTHORITY.LastArchivedMessageReceived"
    const val PREF_ANALYTICS_BASE_ID =           "analytics base ID"
    const val PREF_ERROR_MESSAGE =               "$AUTHORITY.ErrorMessage"
    const val PREF_LAST_DAILY_ANALYTICS_DAY =    "lastdailyanalyticsday"
    const val PREF_VOWIFI =                      "$AUTHORITY.VoWiFi"
    const val PREF_VM_AUDIO_ROUTE =              "$AUTHORITY.VMAudioRoute"
    const val PREF_SPEAKER_ON =                  "$AUTHORITY.SpeakerOn"
    const val PREF_SERVICE_PROVIDER_ID =         "$AUTHORITY.ServiceProviderID"
    const val PREF_ERROR_REPORT_EMAIL =          "$AUTHORITY.ErrorReportEmail"
    const val PREF_PROVISIONING_URL_BASE =       "$AUTHORITY.ProvisioningUrl"
    const val PREF_UPGRADE_URL_BASE =            "$AUTHORITY.UpgradeUrl"
    const val PREF_FORGOTTEN_DETAILS_URL_BASE =  "$AUTHORITY.ForgottenDetailsUrl"
    const val PREF_STATUS_URL_BASE =             "$AUTHORITY.StatusUrl"
    const val PREF_ACCESS_URL_BASE =             "$AUTHORITY.AccessUrl"
    const val PREF_CREATE_ACCOUNT_URL_BASE =     "$AUTHORITY.CreateAccountUrl"
    const val PREF_AUDIO_PROCESSING_HARDWARE_ENABLED = "$AUTHORITY.AudioProcessingHardwareEnabled"
    const val PREF_AUDIO_PROCESSING_SOFTWARE_ENABLED = "$AUTHORITY.AudioProcessingSoftwareEnabled"
    const val PREF_REGION_CODE =                 "$AUTHORITY.RegionCode"
    const val PREF_CELL_ENTRY_DISPLAYED =        "$AUTHORITY.CellEntryDisplayed"
    const val PREF_AUTODETECTED_BUSINESS_SIM = "autodetectedBusinessSim"
    /**
     * Unlike most keys, this one is a bare suffix starting with a dot and has no AUTHORITY prefix.
     * reset() removes it under exactly this text.
     */
    const val PREF_CONFIGURED_BUSINESS_SIM = ".ConfiguredBusinessSim"
    const val PREF_SETTINGS_3G_CALLS =           "$AUTHORITY.UserStored3GCalls"
    const val PREF_SHOW_MY_PHONES_HINT =             "$AUTHORITY.ShowMyPhonesHint"
    const val PREF_REPEATED_KILLS_DIALOG_PAUSE_UNTIL = "$AUTHORITY.RepeatedKillsPauseUntil"
    const val PREF_CONTACT_DELETED =             "$AUTHORITY.ContactDeleted"
    const val PREF_LAST_CDAP_UPDATE_TIME =       "$AUTHORITY.LastCDAPUpdateTime"
    const val PREF_CDAP_IM_TLS_DISABLED =        "$AUTHORITY.IMTLSDisabled"
    const val PREF_CDAP_USING_PASSWORD_RESET =   "$AUTHORITY.UsingPasswordReset"
    const val PREF_CDAP_AUTO_ADD_IM_ADDRESS =     "$AUTHORITY.AutoAddImAddress"
    const val PREF_CDAP_ALLOW_FOLLOWUP_EMAIL =   "$AUTHORITY.CanSendFollowUpEmailForErrorReports"
    const val PREF_CDAP_VOIP_ALLOWED =           "$AUTHORITY.VoipAllowed"
    const val PREF_ANALYTICS_ENABLED =           "$AUTHORITY.AnalyticsEnabled"
    const val PREF_ORIGINATING_IDENTITY_RESTRICTION_ENABLED = "$AUTHORITY.OirEnabled"
    const val PREF_TERMINATING_IDENTITY_RESTRICTION_ENABLED = "$AUTHORITY.TirEnabled"
    const val PREF_MCC_MNC_VALUES =              "$AUTHORITY.MccMncValues"
    const val PREF_STANDALONE_MEETING =          "standalone accession meeting"
    const val PREF_DEFAULT_SMS_APP =             "defaultSmsApp"
    const val PREF_INTEGRATED_SMS_ENABLED  =     "isIntegratedSmsAllowed"
    const val PREF_HAVE_ASKED_TO_BECOME_DEFAULT_MESSAGING_APP = "$AUTHORITY.DefaultMessagingAppRequest"
    const val PREF_TUTORIALS_DISPLAYED =         "$AUTHORITY.TutorialsDisplayed"
    const val PREF_HAS_LOGGED_IN =               "$AUTHORITY.HasLoggedIn"
    const val PREF_USE_DEV_CDAP =                "$AUTHORITY.UseDevCdap"
    const val PREF_AMEET_OPTIONS_BASE =          "$AUTHORITY.AMeetOptions"
    const val PREF_AMEET_OPTIONS_SECRET =        "$AUTHORITY.AMeetOptions.Secret"
    const val PREF_AMEET_OPTIONS_KEY =           "$AUTHORITY.AMeetOptions.Key"
    const val PREF_AMEET_OPTIONS_VANITY_URL =    "$AUTHORITY.AMeetOptions.VanityUrl"
    /**
     * Built on PREF_AMEET_OPTIONS_BASE, e.g.
     * "com.cysadex.cp.Telkomsel_12501.AMeetOptions.DialIn1".
     */
    const val PREF_AMEET_OPTIONS_DIAL_IN_INFO_1 = "$PREF_AMEET_OPTIONS_BASE.DialIn1"
    /**
     * Like the keys that follow, this nests under PREF_AMEET_OPTIONS_BASE and shares that prefix
     * with PREF_AMEET_OPTIONS_SECRET and the other AMeetOptions keys.
     */
    const val PREF_AMEET_OPTIONS_DIAL_IN_INFO_2 = "$PREF_AMEET_OPTIONS_BASE.DialIn2"
    const val PREF_AMEET_OPTIONS_DIAL_OUT_ENABLED = "$PREF_AMEET_OPTIONS_BASE.DialOutEnabled"
    const val PREF_AMEET_DISPLAY_NAME =          "accession meeting display name"
    const val PREF_SCHEDULE_MEETING_AUDIO_OPTION = "$PREF_AMEET_OPTIONS_BASE.AudioOption"
    const val PREF_SCHEDULE_MEETING_PARTICIPANT_VIDEO_OFF = "$PREF_AMEET_OPTIONS_BASE.ParticipantVideoOff"
    const val PREF_SCHEDULE_MEETING_JOIN_BEFORE_HOST = "$PREF_AMEET_OPTIONS_BASE.JoinBeforeHost"
    const val PREF_SCHEDULE_MEETING_HOST_VIDEO_OFF = "$PREF_AMEET_OPTIONS_BASE.HostVideoOff"
    const val PREF_NO_PHONE_SERVICE =            "$AUTHORITY.NoPhoneService"
    const val PREF_BATTERY_OPTIMIZATION_WHITELIST_DISPLAYED = "$AUTHORITY.BattOptWhitelistDisp"
    const val PREF_OVERLAY_PERMISSIONS_DISPLAYED = "$AUTHORITY.OverlayPermDisp"
    const val PREF_AVATAR_PATH =                 "avatarPath"
    const val PREF_AVATAR_HASH =                 "avatarHash"
    const val PREF_BRANDING_REVISION =           "$AUTHORITY.BrandingRevision"
    const val PREF_DONT_ASK_FOR_DELETE_CONVERSATION = "$AUTHORITY.DontAskDeleteConversation"
    const val PREF_DONT_ASK_FOR_LEAVE_CONVERSATION =  "$AUTHORITY.DontAskLeaveConversation"
    const val PREF_DONT_ASK_FOR_BAN_PARTICIPANT =     "$AUTHORITY.DontAskBanParticipant"
    const val PREF_SETTINGS_GROUP_MESSAGES_AS_MMS = "$AUTHORITY.GroupMessageAsMMS"
    const val PREF_OTP_AUTH_COMPLETE =             "otpAuthComplete"

    @JvmStatic
    fun getString(preferenceName: String): String? {
        // Returns null when the key is absent. Like the other typed getters, it throws
        // ClassCastException if the key holds a value of another type.
        return prefs.getString(preferenceName, null)
    }

    @JvmStatic
    fun getString(preferenceName: String, defaultValue: String): String {
        // Non-null form: defaultValue is returned when the key is absent, and the !! asserts that
        // result for Kotlin.
        return prefs.getString(preferenceName, defaultValue)!!
    }

    @JvmStatic
    fun getLong(preferenceName: String, defaultValue: Long): Long {
        return prefs.getLong(preferenceName, defaultValue)
    }

    @JvmStatic
    fun getInt(preferenceName: String, defaultValue: Int): Int {
        return prefs.getInt(preferenceName, defaultValue)
    }

    @JvmStatic
    fun getBoolean(preferenceName: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(preferenceName, defaultValue)
    }

    @JvmStatic
    fun putString(preferenceName: String, value: String?) {
        // Passing null makes the editor remove the key, so a later getString returns its default.
        prefs.edit().putString(preferenceName, value).apply()
    }

    @JvmStatic
    fun putLong(preferenceName: String, value: Long) {
        // Each put opens its own editor and applies it, so several puts in a row are separate
        // commits. apply() returns before the disk write finishes.
        prefs.edit().putLong(preferenceName, value).apply()
    }

    @JvmStatic
    fun putInt(preferenceName: String, value: Int) {
        prefs.edit().putInt(preferenceName, value).apply()
    }

    @JvmStatic
    fun putBoolean(preferenceName: String, value: Boolean) {
        prefs.edit().putBoolean(preferenceName, value).apply()
    }

    @JvmStatic
    operator fun contains(preferenceName: String): Boolean {
        return prefs.contains(preferenceName)
    }

    @JvmStatic
    fun remove(preferenceName: String) {
        // Removing an absent key does nothing.
        prefs.edit().remove(preferenceName).apply()
    }

    /**
     * Remove the cell entry, business SIM, 3G calls and mobile number preferences.
     */
    @JvmStatic
    fun reset() {
        // Mailbox ID, password and other login keys are left in place.
        remove(PREF_CELL_ENTRY_DISPLAYED)
        remove(PREF_CONFIGURED_BUSINESS_SIM)
        remove(PREF_SETTINGS_3G_CALLS)
        remove(PREF_MOBILE_NUMBER)
    }

    /**
     * Not cached in a field: each read calls getSharedPreferences, which the platform serves from
     * its own cache for each name. App.context is needed at call time.
     */
    @JvmStatic
    val prefs: SharedPreferences
        get() = App.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)


    /**
     * Return dump of the content of all our shared prefs files, with the values of secret
     * keys hidden. Contents are human-readable (one key and value pair per line)
     *
     * @return formatted content of our shared prefs files
     */
    @JvmStatic
    fun dumpSharedPreferences(): String {
        // Collects output for every file. On failure, whatever was appended so far is kept and the
        // exception text is added at the end.
        val sb = StringBuilder()
        try {
            // SharedPreferences files are in the "shared_prefs" directory under the app's data directory
            val appInfo = App.context.applicationInfo
            val dir = File(appInfo.dataDir, "shared_prefs")

            // get the XML documents files in the directory
            if (dir.exists() && dir.isDirectory) {
                // list() yields bare file names such as "...VMSharedPrefs.xml". Each is handed to
                // logPrefs in the order the directory returns them, which is not sorted.
                dir.list()!!.forEach { prefName -> logPrefs(sb, prefName) }
            }
        } catch (e: Exception) {
            sb.append("Exception while logging shared preferences: ").append(e)
        }
        return sb.toString()
    }

    /**
     * Format preference file contents to describe in a human readable format and append to
     * StringBuilder
     *
     * @param sb
     * StringBuilder to receive the formatted data
     * @param prefName
     * Name of preferences file to open
     */
    private fun logPrefs(sb: StringBuilder, prefName: String) {
        // strip off the '.xml' on the end to get the shared prefs name
        val name = prefName.replace(".xml", "")
        // Each block starts with the preferences name on its own line, followed by indented key
        // lines.
        sb.append(name).append("\n")

        // Opens the file by name through the platform, so values come from the same store the app
        // reads.
        val sharedPrefs = App.context.getSharedPreferences(name, Context.MODE_PRIVATE)

        // Keys are padded to 66 characters so values line up; a longer key is left as is and
        // pushes its value right. Values print through toString, so a string set appears as "[a,
        // b]".
        sharedPrefs.all.entries.forEach { (key, value) ->
            val keyFormatted = key.padEnd(66, ' ')

            // Matching is by exact key text, so only these four names are masked.
            if (key == PREF_IM_PASSWORD || key == PREF_ANALYTICS_BASE_ID ||
                key == PREF_DYNAMIC_PASSWORD || key == PREF_AMEET_OPTIONS_SECRET) {
                sb.append("  $keyFormatted <hidden>\n")
            } else {
                sb.append("  $keyFormatted $value\n")
            }
        }
    }
}
