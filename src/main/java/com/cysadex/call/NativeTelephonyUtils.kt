package com.cysadex.call

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsUtils
import com.cysadex.common.frontend.ApplicationChoosingHelper
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.network.NetworkRepository

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Static methods dealing with native telephony functions.
 */
object NativeTelephonyUtils : KoinComponent {

    private val networkRepository: NetworkRepository by inject()

    /**
     * Returns `true` if the device supports making and receiving calls over the phone network
     */
    @JvmStatic
    fun supportsTelephony(): Boolean {
        // apply returns the receiver, so the feature check is returned unchanged and the logging
        // is only a side effect.
        return App.getContext().packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY).apply {
            if (this) log.d("Device supports telephony")
            else log.d("Device does NOT support telephony, or you are using the emulator")
        }
    }

    /**
     * Place a native call.
     *
     * @param context Context
     * @param number The number to call.
     * @param success What to do on placing the call successfully
     * @param failure What to do on failing to place the call
     */
    @JvmStatic
    fun makeNativeCall(context: Context, number: String, success: Runnable?, failure: Runnable?) {
        // A null access number means no gateway extras are added to the call intent.
        makeNativeCall(context, number, null, success, failure)
    }

    /**
     * Place a native call with access number.
     *
     * @param context Context
     * @param callNumber The number to call
     * @param accessNumber The access number
     */
    fun makeNativeCall(context: Context, callNumber: String, accessNumber: String) {
        makeNativeCall(context, callNumber, accessNumber, null, null)
    }

    /**
     * Place a native call with access number.
     *
     * @param context Context
     * @param callNumber The number to call
     * @param accessNumber The access number
     * @param success What to do on placing the call successfully
     * @param failure What to do on failing to place the call
     */
    private fun makeNativeCall(context: Context, callNumber: String, accessNumber: String?,
                               success: Runnable?, failure: Runnable?) {
        log.i("Place native cell call to $callNumber")
        // ACTION_CALL places the call directly, unlike ACTION_DIAL, which only opens the dialler.
        val callNativeIntent = Intent("android.intent.action.CALL")
        callNativeIntent.data = Uri.parse("tel:$callNumber")
        // NEW_TASK is required when the context is not an Activity, because this intent starts an
        // activity.
        callNativeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (accessNumber != null) {
            log.i("With access number $accessNumber")
            // The gateway extras are set only when an access number is given. The tel: URI still
            // carries callNumber.
            callNativeIntent.putExtra(GATEWAY_URI, "tel:$accessNumber").
                putExtra(GATEWAY_PROVIDER_PACKAGE, "com.cysadex.cp.Telkomsel_12501")
        }
        val msgTitle = context.getString(R.string.make_call_dialog_title)
        // The candidates are every activity that resolves the call intent. The prefix set is
        // passed along so the helper can treat matching packages as false call apps.
        object : ApplicationChoosingHelper(context,
                                           msgTitle,
                                           context.packageManager.queryIntentActivities(callNativeIntent, 0),
                                           falseCallPackageNamePrefixes,
                                           success,
                                           failure) {
            // Whichever app is chosen receives this same intent, including any gateway extras.
            override fun pickAndStartActivity(info: ResolveInfo): Dialog? {
                startActivity(info, callNativeIntent)
                return null
            }
        }.chooseApplication()
    }

    @JvmStatic
    fun getActiveNetworkLogString(context: Context): String {
        val sb = StringBuilder()
        val network = networkRepository.getNetwork()
        if (network != null) {
            sb.append("Active network ")
            sb.append(network.typeName)
            // The subtype is appended only when it is non-empty, for example "Active network
            // MOBILE:LTE available:true connected:true state:CONNECTED".
            sb.append(if (network.subtypeName == "") "" else ":" + network.subtypeName)
            sb.append(" available:").append(network.isAvailable)
            sb.append(" connected:").append(network.isConnected)
            sb.append(" state:").append(network.detailedState)
            sb.append(if (network.isFailover) " failover" else "")
            sb.append(if (network.isRoaming) " roaming" else "")
            // orEmpty() treats a null reason the same as an empty one, so neither prints a
            // "reason:" label.
            if (network.reason.orEmpty().isNotEmpty()) {
                sb.append(" reason:").append(network.reason)
            }
            if (network.extraInfo.orEmpty().isNotEmpty()) {
                sb.append(" extra:").append(network.extraInfo)
            }
            // Mobile is checked first, so SIM and operator details and Wi-Fi details never both
            // appear.
            if (networkRepository.isNetworkMobile()) {
                // !! throws if the telephony service cannot be obtained.
                val telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
                sb.append(" Type:{")
                sb.append(telephonyManager.phoneType).append(" ")
                        .append(AnalyticsUtils.phoneTypeToString(telephonyManager))
                sb.append("}")
                sb.append(" Network:{")
                sb.append(telephonyManager.networkOperator).append(" ")
                        .append(telephonyManager.networkOperatorName)
                        .append(" ").append(telephonyManager.networkCountryIso)
                sb.append("}")
                sb.append(" SIM:{")
                sb.append(telephonyManager.simOperator).append(" ")
                        .append(telephonyManager.simOperatorName)
                        .append(" ").append(telephonyManager.simCountryIso)
                sb.append("}")
            } else if (networkRepository.isNetworkWiFi()) {
                networkRepository.getWifiConnectionInfo()?.let {
                    sb.append("  ").append(it)
                }
            }
        } else {
            sb.append(" No active network")
        }
        return sb.toString()
    }

    /**
     * Package name prefixes of apps passed to [ApplicationChoosingHelper] as false call apps.
     */
    private val falseCallPackageNamePrefixes =
            hashSetOf("com.skype.raider",
                    "com.media5corp.m5f.Media5fone",
                    "com.cysadex.")

    private val log = Logger(NativeTelephonyUtils::class.java)

    const val GATEWAY_URI = "com.android.phone.extra.GATEWAY_URI"
    const val GATEWAY_PROVIDER_PACKAGE = "com.android.phone.extra.GATEWAY_PROVIDER_PACKAGE"
}
