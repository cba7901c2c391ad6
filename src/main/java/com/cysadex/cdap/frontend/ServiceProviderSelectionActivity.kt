/*
 * Runs the provider choice step of login. On create it registers a local receiver and asks for the
 * provider list. The list result fills the adapter, a pick asks for that provider's branding, and
 * the branding result moves the flow on. Every CDAP result arrives through the same broadcast, so
 * one receiver handles both steps.
 */
package com.cysadex.cdap.frontend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast

import com.cysadex.cdap.CDAPResults
import com.cysadex.common.MaxLocalBroadcastReceiver
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.log.Logger
import com.cysadex.login.frontend.StartLoginActivity

/**
 * Lists the service providers that CDAP knows. Picking one stores its ID and fetches its branding;
 * once the branding is in, the login flow carries on from here.
 */
class ServiceProviderSelectionActivity : StartLoginActivity(StartLoginActivity.Type.CHOOSE_PROVIDER) {

    private lateinit var adapter: ArrayAdapter<String>

    private val cdapReceiver = object : MaxLocalBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.CdapRequestComplete") {
        override fun onReceive(context: Context, intent: Intent) {
            // The ordinal maps back to CDAPResults by position, and a missing extra reads as
            // CDAP_UNEXPECTED_ERROR.
            val result = CDAPResults.values()[intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.CdapResult",
                CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal)]
            log.i("Received CDAP result: ", result)
            removeDialog(20)
            when (result) {
                CDAPResults.CDAP_LIST_SUCCESS -> {
                    adapter.clear()
                    // A missing list extra gives an empty list, so the old entries are cleared
                    // rather than left on screen.
                    adapter.addAll(intent.getStringArrayListExtra("com.cysadex.cp.Telkomsel_12501.CdapList") ?: arrayListOf())
                }
                CDAPResults.CDAP_BRANDING_SUCCESS -> launchNextActivity()
                else -> Toast.makeText(this@ServiceProviderSelectionActivity,
                    getString(R.string.cdap_request_failed, result.name), Toast.LENGTH_LONG).show()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.cdap_choose_provider_title)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val listView = ListView(this)
        listView.adapter = adapter
        // The clicked row's text is the provider ID that gets picked.
        listView.setOnItemClickListener { _, _, position, _ -> onProviderPicked(adapter.getItem(position)!!) }
        setContentView(listView)

        // The receiver listens before the request is sent, so the request's result cannot be
        // broadcast while nothing is registered.
        cdapReceiver.register()
        cdapRetrieval.retrieveServiceProviderList()
    }

    private fun onProviderPicked(serviceProviderId: String) {
        log.user("Picked service provider ", serviceProviderId)
        retrieveBranding(serviceProviderId)
    }

    override fun onDestroy() {
        // Unregister does nothing when the receiver is not registered, so this call needs no
        // guard.
        cdapReceiver.unregister()
        super.onDestroy()
    }

    companion object {
        private val log = Logger(ServiceProviderSelectionActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, ServiceProviderSelectionActivity::class.java)
        }
    }
}
