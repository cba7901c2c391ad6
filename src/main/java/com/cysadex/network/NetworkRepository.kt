package com.cysadex.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager

import androidx.core.content.ContextCompat

/**
 * The device's active network, from the ConnectivityManager and WifiManager.
 */
class NetworkRepository(context: Context) {
    private val connectivityManager =
        ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!
    private val wifiManager =
        ContextCompat.getSystemService(context.applicationContext, WifiManager::class.java)

    /**
     * The active network, or null if there is none.
     */
    fun getNetwork(): NetworkInfo? = connectivityManager.activeNetworkInfo

    val isConnected: Boolean
        get() = getNetwork()?.isConnected == true

    fun isNetworkMobile(): Boolean = getNetwork()?.type == ConnectivityManager.TYPE_MOBILE

    fun isNetworkWiFi(): Boolean = getNetwork()?.type == ConnectivityManager.TYPE_WIFI

    /**
     * The current Wi-Fi connection, or null if there is no Wi-Fi service.
     */
    fun getWifiConnectionInfo(): WifiInfo? = wifiManager?.connectionInfo
}
