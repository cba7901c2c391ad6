package com.cysadex.cdap

import android.content.Context
import android.content.SharedPreferences

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.common.TimeUtils
import com.cysadex.common.io.GzipHttpClientFactory
import com.cysadex.log.Logger
import com.cysadex.util.FileUtils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import org.json.JSONException
import org.json.JSONObject

/**
 * The purpose of this class is to use the current CloudPhone ID to retrieve,
 * validate and store the necessary CloudPhone branding parameters.
 */
class CDAPBrandingThread(
    context: Context,
    gzipHttpClientFactory: GzipHttpClientFactory,
    cdapUrlInterface: CDAPURLInterface,
    private val listener: CDAPResultListener?
) : CDAPThread(context, gzipHttpClientFactory, cdapUrlInterface) {
    // Shared preferences the branding values are stored in.
    private val preferences: SharedPreferences = Constants.prefs

    /**
     * The result broadcast at the end is whatever the try expression yields. That is a CDAPResults
     * value from the inner block, or handleException's value for any other exception, including a
     * JSONException from the poll response or the branding file.
     */
    override fun run() {
        val newRevnum: Int
        // -1 means no revision has been stored yet, so any polled revision of 0 or more counts as
        // newer.
        val curRevnum = Constants.getInt("com.cysadex.cp.Telkomsel_12501.BrandingRevision", -1)
        val hasLoggedIn = Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.HasLoggedIn", false)
        var result = try {
            // If the user has an account, poll for updates to the branding.
            if (hasLoggedIn) {
                mLog.d("Poll for updated branding config")
                val data = fetchData(cdapUrlInterface.getCDAPUrl("poll"), gzipHttpClientFactory)
                // Only the "id not found" reply is handled here; a reply that is not JSON or lacks
                // "rev" throws JSONException to the outer catch.
                newRevnum = try {
                    parseRevision(data)
                } catch (e: CDAPException) {
                    // Clean up the bad ID.
                    Constants.remove("com.cysadex.cp.Telkomsel_12501.ServiceProviderID")
                    // Notify the user interface (if available).
                    listener?.notifyServiceProviderIdInvalid()
                    // Fall back to a dummy revision number.
                    0
                }
            } else {
                // When not logged in, the check below always downloads branding, whatever the
                // revision.
                newRevnum = 0 // Only updating if logged in, so no changes.
            }
            // curRevnum > 0 keeps runs with no stored revision (-1) or a stored 0 out of the
            // analytics.
            if (hasLoggedIn && ((newRevnum > curRevnum) && (curRevnum > 0))) {
                mLog.d("Logged in and new CDAP info")
                AnalyticsAgent.logServiceEvent(
                    "CDAP checking data",
                    "Data changed",
                    true
                )
            } else if (hasLoggedIn && (curRevnum > 0)) {
                mLog.d("Logged in but no new info")
                AnalyticsAgent.logServiceEvent(
                    "CDAP checking data",
                    "Data changed",
                    false
                )
            }
            // For example, stored 5 and polled 6 downloads; stored 5 and polled 5 skips the
            // download but still re-reads the files already on disk below.
            if (!hasLoggedIn || (newRevnum > curRevnum)) {
                mLog.d("Retrieve new branding from CDAP server")
                downloadBranding(cdapUrlInterface.getCDAPUrl("branding"))
            } else {
                mLog.d("Revision has not increased since last CDAP branding. No need to get branding.")
            }
            try {
                // Runs even when nothing was downloaded, and stores newRevnum even when it is
                // lower than curRevnum, e.g. 0 after the ID was rejected.
                storeBrandingValues(newRevnum)
                // Written only after the values were stored, so a failed store keeps the previous
                // update time.
                Constants.putLong("com.cysadex.cp.Telkomsel_12501.LastCDAPUpdateTime", TimeUtils.currentTimeMillis())
                mLog.i("Successfully retrieved CDAP branding")
                CDAPResults.CDAP_BRANDING_SUCCESS
            } catch (ioe: IOException) {
                mLog.w("Caught IOException trying to write CDAP files to disk")
                CDAPResults.CDAP_DISK_WRITE_ERROR
            }
        } catch (e: Exception) {
            handleException(e)
        }
        broadcastResult(result, null)
    }


    // Helper method which checks CDAP response and extracts revision number.
    @Throws(JSONException::class, CDAPException::class)
    private fun parseRevision(responseString: String): Int {
        val responseObject = JSONObject(responseString)
        // Any other "error" value falls through to getInt("rev"), which throws JSONException when
        // "rev" is absent.
        if (responseObject.has("error") && "id not found" == responseObject.getString("error")) {
            // The server doesn't know the service provider ID.
            throw CDAPException("id not found")
        }
        val newRevnum = responseObject.getInt("rev")
        mLog.d("CDAP branding revision: $newRevnum")
        return newRevnum
    }

    // Helper method that downloads and stores branding and textual information
    // from CDAP server response.
    @Throws(IOException::class)
    private fun downloadBranding(urlString: String) {
        val url = URL(urlString)
        // The response body is read as a zip archive; use closes the three streams in reverse
        // order even when extraction throws.
        url.openConnection().getInputStream().use { inputStream -> BufferedInputStream(inputStream).use { bufferedInputStream -> ZipInputStream(bufferedInputStream).use { zipInputStream -> downloadBrandingWithInputStream(zipInputStream) } } }
    }

    // Helper method that downloads and stores branding and textual information
    // from CDAP server response.
    @Throws(IOException::class)
    private fun downloadBrandingWithInputStream(zis: ZipInputStream) {
        // Get the list of files in the directory, in order to delete extras
        // later.
        val existingFiles = context.filesDir.listFiles()

        // Get the full list of files in the zip. We will need to check this
        // later to ensure we have no remaining files in our directory which
        // should have been deleted.
        val newFiles = HashSet<String>()

        // Set this flag whenever we find a cdap zip file which is marked as
        // default.
        var defaultFound = false

        // Read through the zip file storing all CDAP items in the correct
        // directory.
        var ze: ZipEntry? = zis.nextEntry
        while (ze != null) {

            // Sometimes the filepath contained within the zip contains file
            // separators, so we want to ignore these.
            val filename = "cdap-" + File(ze.name).name

            // Directory parts are stripped, so "a/logo.png" and "b/logo.png" both become
            // "cdap-logo.png" and the later entry overwrites the earlier one.
            newFiles.add(filename)
            mLog.d("Unzipping: $filename")
            // The same size is used for the copy buffer and the BufferedOutputStream.
            val buffer = ByteArray(2048)
            if (filename == "cdap-unavailable-default.txt") {
                mLog.d("Found default ", "cdap-unavailable-default.txt", " file")
                defaultFound = true
            }
            // MODE_PRIVATE replaces any existing file of that name instead of appending.
            context.openFileOutput(filename, Context.MODE_PRIVATE)
                .use { fileOutputStream ->
                    BufferedOutputStream(fileOutputStream, buffer.size).use { bufferedOutputStream ->
                        var count = zis.read(buffer, 0, buffer.size)
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while (count != -1) {
                            bufferedOutputStream.write(buffer, 0, count)
                            count = zis.read(buffer, 0, buffer.size)
                        }
                        bufferedOutputStream.flush()
                    }
                }
            // nextEntry closes the current entry; null ends the loop.
            ze = zis.nextEntry
        }

        // Check that we found a default file.
        if (!defaultFound) {
            // Only logged, not thrown: the download still completes and old files are still
            // pruned.
            mLog.exception("Mandatory cdap-unavailable-default.txt not retrieved from CDAP", CDAPException("Missing mandatory unavailable-default.txt file"))
        }

        // Go through the files which were present before this update and
        // delete anything which is no longer being used.
        if (existingFiles != null) {
            // existingFiles was listed before extraction, so files created by this download are
            // never candidates for deletion.
            for (file in existingFiles) {
                val oldFilename = file.name
                var inNewFiles = false
                for (newFilename in newFiles) {
                    if (oldFilename == newFilename) {
                        mLog.d("Received a new copy of $newFilename")
                        inNewFiles = true
                        break
                    }
                }
                if (!inNewFiles) {
                    // We never delete non-CDAP files.
                    if (oldFilename.startsWith("cdap-")) {
                        mLog.d("No new copy of $oldFilename received")
                        // Only "cdap-" files absent from this archive are deleted; the result of
                        // delete is not checked.
                        file.delete()
                    }
                }
            }
        }
    }

    // Parse JSON values in cdap-branding.txt and store them.
    @Throws(IOException::class, JSONException::class)
    private fun storeBrandingValues(newRevnum: Int) {
        val filesDir = context.filesDir
        val brandingFilePath = "$filesDir/cdap-branding.txt"
        // The file is read from disk, so this works the same whether or not this run downloaded a
        // new archive.
        val branding = JSONObject(FileUtils.readFileToString(brandingFilePath))
        val updatedSharedPreferences = HashSet<String>()
        // All puts go through this one editor and take effect at apply below;
        // removeSharedPreference uses its own editors, each applied at once.
        val editor = preferences.edit()

        // Update the stored revision number.
        editor.putInt("com.cysadex.cp.Telkomsel_12501.BrandingRevision", newRevnum)

        // Read access URL and optional override URLs from the urls object.
        val urlsObject = branding.getJSONObject("urls")
        parseUrlsObject(urlsObject, updatedSharedPreferences, editor)

        // Read the service provider names of each locale.
        val nameObject = branding.getJSONObject("name")
        parseNameObject(nameObject, updatedSharedPreferences, editor)

        // Read the network-specific options for A-MS, if provided.
        val optionsObject = branding.optJSONObject("options")
        // When "options" is absent, AMeetOptions is not marked as updated and its stored keys are
        // removed below.
        parseOptionsObject(optionsObject, updatedSharedPreferences, editor)

        // Read the network-specific configuration switches, if provided.
        val isHidden = branding.optBoolean("hidden")
        // "hidden" defaults to false, which forces IMTLSDisabled to false.
        parseSwitchesObject(branding.optJSONObject("switches"), isHidden, editor)

        // Read the EULA version.
        parseBrandingObject(branding, editor)

        // Read in the unavailable.txt strings.
        for (filename in filesDir.list() ?: emptyArray()) {
            // The locale is the text between the prefix and the first '.', e.g.
            // "cdap-unavailable-en.us.txt" gives "en"; a name with no '.' makes substring throw.
            if (filename.startsWith("cdap-unavailable-")) {

                // Extract locale by trimming prefix-filename and suffix-'.extension'
                val locale = filename.substring(
                        "cdap-unavailable-".length,
                        filename.indexOf('.'))
                mLog.d("Found unavailable.txt for locale $locale")

                // Read the string from the file.
                val unavailableFilePath = "$filesDir/$filename"
                val unavailText = FileUtils.readFileToString(unavailableFilePath)

                // Store these strings with suffixes indicating the locale.
                editor.putString("com.cysadex.cp.Telkomsel_12501.UnavailableText." + locale, unavailText)
            }

        }

        // Remove any stored values which weren't received in this CDAP request.
        for (oldPreference in CDAP_SHARED_PREFERENCES) {
            // Matching is by prefix, so each base clears every key that starts with it.
            // UnavailableText is never added to updatedSharedPreferences, so its old keys are
            // always cleared here; the values put above survive because this editor is applied
            // afterwards.
            if (!updatedSharedPreferences.contains(oldPreference)) {
                mLog.d("Have not received a new preference for $oldPreference")
                removeSharedPreference(oldPreference)
            }
        }

        // If anything above threw, this never runs, though removals made through
        // removeSharedPreference have already been applied.
        editor.apply()
    }


    // Parse the values from the URLs JSON Object, and update our preferences.
    @Throws(JSONException::class)
    private fun parseUrlsObject(
            urlsJSONObject: JSONObject?,
            updatedSharedPreferences: HashSet<String>,
            editor: SharedPreferences.Editor) {

        // Parse all URLs from the 'urls' object of the branding.txt file.
        if (urlsJSONObject != null) {
            // For each type of CDAP URL, retrieve all of the URLs in that
            // category from the branding.txt
            for (type in CDAPUrls.values()) {
                mLog.d("Searching for URL type $type in branding.txt")
                val jsonKeys = urlsJSONObject.keys()
                var defaultFound = false

                // Keys are matched by prefix, and the locale is everything after the first '-',
                // e.g. "<type>-fr" gives "fr"; a key without '-' yields the whole key as the
                // locale.
                val urlType = type.urlType

                while (jsonKeys.hasNext()) {
                    // The keys take the format <type>-<locale>
                    val key = jsonKeys.next()
                    mLog.d("Found key $key in branding.txt")

                    // If key is a URL of the current type.
                    if (key.startsWith(urlType)) {
                        mLog.d("Key $key of URL type $urlType")
                        // Find the locale of the URL.
                        val locale = key.substring(key.indexOf('-') + 1, key.length)

                        // If we have found a default URL.
                        if ("$urlType-default" == key) {
                            mLog.d("Found a default $urlType url")
                            defaultFound = true
                        }
                        // A value that is not an object with a "url" string throws JSONException
                        // for every type, not only the access type.
                        val urlString = urlsJSONObject.getJSONObject(key).getString("url")
                        try {
                            // If this is not a keyword URL, then check it as a URL.
                            if (SELF_PROV != urlString) {
                                mLog.d("New URL - validate")
                                // Constructed only to validate; the SELF_PROV keyword is stored
                                // without this check.
                                URL(urlString)
                            }
                            // Store validated URL in preferences.
                            val sharedPreference = type.preferencesBase

                            // Empty any traces of the old value by removing all
                            // SharedPreferences of the old name.
                            removeSharedPreference(sharedPreference)
                            // removeSharedPreference above only clears committed values, so
                            // locales already put into editor earlier in this loop are kept.
                            editor.putString("$sharedPreference.$locale", urlString)
                            // Only a valid URL marks the base as updated; if every URL of a type
                            // is malformed, that base is cleared in storeBrandingValues.
                            updatedSharedPreferences.add(sharedPreference)
                        } catch (e: MalformedURLException) {
                            val exception = JSONException("Malformed $type URL retrieved from CDAP server - was $urlString")

                            // If we are dealing with an Access URL, treat this as a total failure.
                            if (CDAPUrls.ACCESS.urlType == urlType) {
                                // A bad access URL aborts the whole store; other types are only
                                // logged.
                                throw exception
                            } else {
                                mLog.exception("Invalid URL retrieved from CDAP", exception)
                            }
                        }

                    }
                }
                // If there was no default URL.
                if (!defaultFound) {
                    // A missing default is fatal only for the access type.
                    val exception = JSONException("Unable to find a default $type URL in branding.txt")

                    // If we are dealing with an Access URL, treat this as a total failure.
                    if (CDAPUrls.ACCESS.urlType == urlType) {
                        throw exception
                    } else {
                        mLog.exception("No default URL retrieved from CDAP", exception)
                    }
                }
            }
        }
    }

    /**
     * Stores every locale under SPName.<locale>; a missing default is logged but not fatal.
     */
    @Throws(JSONException::class)
    private fun parseNameObject(
            nameJSONObject: JSONObject?,
            updatedSharedPreferences: HashSet<String>,
            editor: SharedPreferences.Editor) {

        // Parse all service provider names in from the 'name' object of the branding.txt.
        if (nameJSONObject != null) {
            // Iterate over the locales in the 'name' object, storing each value in
            // memory
            val jsonKeys = nameJSONObject.keys()
            var defaultFound = false
            while (jsonKeys.hasNext()) {
                val locale = jsonKeys.next()
                if ("default" == locale) {
                    mLog.d("Found a default service provider name")
                    defaultFound = true
                }
                editor.putString("com.cysadex.cp.Telkomsel_12501.SPName." + locale, nameJSONObject.getString(locale))
                updatedSharedPreferences.add("com.cysadex.cp.Telkomsel_12501.SPName")
            }
            // If there was no default name:
            if (!defaultFound) {
                mLog.exception("No default service provider name on CDAP", JSONException("Unable to find a default name in branding.txt"))
            }
        }
    }


    private fun parseOptionsObject(
        optionsObject: JSONObject?,
        updatedSharedPreferences: HashSet<String>,
        editor: SharedPreferences.Editor
    ) {
        if (optionsObject != null) {
            mLog.i("Attempting to parse CDAP branding options...")
            // optString yields an empty string for absent fields, so every key is written even
            // when "options" holds only some of them.
            editor.putString(
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions.VanityUrl",
                optionsObject.optString("accession-meeting-vanity-url")
            )
            editor.putString(
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions.DialIn1",
                optionsObject.optString("accession-meeting-dial-in-info-1")
            )
            editor.putString(
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions.DialIn2",
                optionsObject.optString("accession-meeting-dial-in-info-2")
            )
            editor.putString(
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions.Key",
                optionsObject.optString("accession-meeting-key")
            )
            editor.putString(
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions.Secret",
                optionsObject.optString("accession-meeting-secret")
            )
            editor.putBoolean(
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions.DialOutEnabled",
                optionsObject.optBoolean("accession-meeting-support-meeting-dialout", false)
            )
            updatedSharedPreferences.add("com.cysadex.cp.Telkomsel_12501.AMeetOptions")
        }
    }

    // Missing switches in CDAP branding mean that VoIP is enabled.
    private fun parseSwitchesObject(switchesJSONObject: JSONObject?, hidden: Boolean, editor: SharedPreferences.Editor) {
        // When the switches object or a field is missing, voipAllowed defaults to true and the
        // other switches to false.
        val voipAllowed = switchesJSONObject?.optBoolean("voipAllowed", true) ?: true
        mLog.i("VoIP " + (if (voipAllowed) "enabled" else "disabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Telkomsel_12501.VoipAllowed", voipAllowed)

        // If the hidden flag is false, then we ignore the IMTLSDisabled field and set this value to false
        val IMTLSDisabled = hidden && switchesJSONObject != null && switchesJSONObject.optBoolean("IMTLSDisabled")
        mLog.i("IM TLS " + (if (IMTLSDisabled) "disabled" else "enabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Telkomsel_12501.IMTLSDisabled", IMTLSDisabled)

        val usingPasswordReset = switchesJSONObject?.optBoolean("usingPasswordReset", false) ?: false
        mLog.i("Password reset " + (if (usingPasswordReset) "enabled" else "disabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Telkomsel_12501.UsingPasswordReset", usingPasswordReset)

        // Send followup email for error report switches.  Parse value from CDAP branding.
        val canSendFollowUpEmail = switchesJSONObject?.optBoolean("canSendFollowUpEmailForErrorReports", false) ?: false
        mLog.i("Send followup email for error report " + (if (canSendFollowUpEmail) "enabled" else "disabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Telkomsel_12501.CanSendFollowUpEmailForErrorReports", canSendFollowUpEmail)
        val autoAddImAddress = switchesJSONObject != null && switchesJSONObject.optBoolean("autoAddImAddress", false)
        mLog.i("Auto add IM address " + (if (autoAddImAddress) "enabled" else "disabled") + " in CDAP branding")
        editor.putBoolean("com.cysadex.cp.Telkomsel_12501.AutoAddImAddress", autoAddImAddress)
    }

    @Throws(JSONException::class)
    private fun parseBrandingObject(brandingJSONObject: JSONObject, editor: SharedPreferences.Editor) {
        // Parse an error report e-mail address which users should contact.
        editor.putString("com.cysadex.cp.Telkomsel_12501.ErrorReportEmail", brandingJSONObject.optString("errorReportEmail"))

        // Check if the EULA has been updated and reset AcceptedPrefs if so.
        val prevEULARev = Constants.getInt("com.cysadex.cp.Telkomsel_12501.EULARevision", 0)
        // getInt throws JSONException when "eularev" is absent, failing the whole store.
        val newEULARev = brandingJSONObject.getInt("eularev")
        if (newEULARev > prevEULARev) {
            mLog.w("Received updated EULA from CDAP")
            // Written straight through Constants, so it holds even if the store later fails and
            // EULARevision in editor is never applied; in that case the next store resets it
            // again.
            Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.PrefsCarrierEULA", false)
            editor.putInt("com.cysadex.cp.Telkomsel_12501.EULARevision", newEULARev)
            // A previous revision of 0 means no EULA was stored yet, so the first one is not
            // reported as a change.
            if (prevEULARev != 0) {
                AnalyticsAgent.logServiceEvent("CDAP EULA changed")
            }
        }
    }

    // Remove a sharedPreference by its name while accounting for a possible
    // parameter index.
    private fun removeSharedPreference(sharedPreferenceBase: String) {
        mLog.d("Remove all SharedPreferences with base $sharedPreferenceBase")
        val editor = preferences.edit()
        // Reads only committed values; pending puts in another editor are neither seen nor
        // removed.
        val keys = preferences.all.keys
        for (key in keys) {
            if (key.startsWith(sharedPreferenceBase)) {
                mLog.d("Removing SharedPreference $key")
                editor.remove(key)
            }
        }
        editor.apply()
    }

    companion object {
        private val mLog = Logger(CDAPBrandingThread::class.java)
        const val SELF_PROV = "SELF_PROV"
        /**
         * Bases cleared in storeBrandingValues when this run did not refresh them.
         */
        private val CDAP_SHARED_PREFERENCES = arrayOf(
                "com.cysadex.cp.Telkomsel_12501.AccessUrl",
                "com.cysadex.cp.Telkomsel_12501.CreateAccountUrl",
                "com.cysadex.cp.Telkomsel_12501.ForgottenDetailsUrl",
                "com.cysadex.cp.Telkomsel_12501.SPName",
                "com.cysadex.cp.Telkomsel_12501.StatusUrl",
                "com.cysadex.cp.Telkomsel_12501.UnavailableText",
                "com.cysadex.cp.Telkomsel_12501.UpgradeUrl",
                "com.cysadex.cp.Telkomsel_12501.ProvisioningUrl",
                "com.cysadex.cp.Telkomsel_12501.AMeetOptions")
    }
}
