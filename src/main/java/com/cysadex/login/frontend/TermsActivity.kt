/*
 * Shows one of two licence agreements in a WebView and stores in a boolean preference whether the
 * user accepted it. Intent extras pick the agreement, carrier or app, and whether the accept and
 * decline buttons appear. onCreate builds the toolbar and ties a progress spinner to page loading,
 * then hands off to the chosen EulaEnum, which loads the path given by BrandingUtils. Accepting
 * stores true under that enum's key and launches the next activity, while declining or a failed
 * login stores false. The companion checks read the same keys, so callers can tell whether this
 * screen is still needed.
 */
package com.cysadex.login.frontend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.log.Logger
import com.cysadex.settings.frontend.StandaloneSettingsActivity
import com.cysadex.cp.Telkomsel_12501.R

import org.koin.core.KoinComponent
import org.koin.core.get

class TermsActivity : StartLoginActivity(StartLoginActivity.Type.POST_CDAP), KoinComponent {
    companion object : KoinComponent {
        @JvmField
        val EXTRA_SHOW_BUTTONS = "ShowButtons"

        /**
         * Extra for the intent which controls whether the CarrierEULA (true) or AppEULA (if false
         * or missing) is shown.
         */
        @JvmField
        val EXTRA_SHOW_CARRIER_EULA = "ShowCarrierEula"

        /**
         * True until the app key has been stored as true; a missing key reads as false, so nothing
         * stored yet means the app terms are required, and a decline (stored false) keeps them
         * required.
         */
        @JvmStatic
        val isAppTermsActivityRequired: Boolean
            get() {
                log.d("isAppTermsActivityRequired")

                // The APP Terms and Conditions should be shown if they have not been accepted
                return !Constants.getBoolean(EULA_PREF_KEY, false)
            }


        /**
         * Both conditions must hold: the carrier key is not yet true and branding asks for the
         * carrier EULA; for example, not accepted but isCdapEulaRequired false gives false.
         */
        @JvmStatic
        val isCarrierTermsActivityRequired: Boolean
            get() {
                log.d("isCarrierTermsActivityRequired")
                // Resolved through Koin on every read, which is why the companion itself
                // implements KoinComponent.
                val brandingUtils = get<BrandingUtils>()

                // The carrier Terms and Conditions should be shown if they have not been accepted, and
                // if the branding requires it.
                return !Constants.getBoolean(CARRIER_EULA_PREF_KEY, false) && brandingUtils.isCdapEulaRequired
            }

        private val log = Logger(
            TermsActivity::class.java
        )
    }

    /**
     * Assigned only in onCreate; storeAcceptance and EulaEnum.onShow dereference it with !!, so
     * every handler that stores a decision relies on onCreate having run first.
     */
    private var currentlyDisplayingEula // The EULA currently being shown
            : EulaEnum? = null
    private var fromSettings = false

    public override fun onCreate(savedInstanceBundle: Bundle?) {
        // Android requires window features to be requested before content is set, so this runs
        // ahead of super.onCreate and setContentView.
        if (!window.hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
            setProgressBarIndeterminate(true)
        }
        super.onCreate(savedInstanceBundle)

        // With no extras fromSettings stays false, and Bundle.getBoolean also returns false for a
        // missing key.
        intent?.extras?.apply {
            fromSettings = getBoolean("LaunchedFromSettings")
        }

        setContentView(R.layout.terms)
        setupToolbar()


        // The spinner stays hidden until the WebView reports load progress.
        setProgressBarIndeterminateVisibility(false)
        val webView = findViewById<WebView>(R.id.eulaWebView)
        webView.webChromeClient = object : WebChromeClient() {
            // Progress runs from 0 to 100; any value below 100 shows the spinner and 100 hides it.
            override fun onProgressChanged(view: WebView, progress: Int) {
                if (progress < 100) {
                    setProgressBarIndeterminateVisibility(true)
                } else {
                    setProgressBarIndeterminateVisibility(false)
                }
            }
        }

        //Allow launching this activity without buttons
        val showButtons = intent.getBooleanExtra(EXTRA_SHOW_BUTTONS, true)
        val buttonHolder = findViewById<LinearLayout>(R.id.acceptDeclineButtons)
        // GONE also frees the buttons' layout space instead of just hiding them.
        buttonHolder.visibility = if (showButtons) View.VISIBLE else View.GONE

        // A missing extra falls back to the app EULA.
        currentlyDisplayingEula =
            if (intent.getBooleanExtra(EXTRA_SHOW_CARRIER_EULA, false)) EulaEnum.CARRIER else EulaEnum.APP


        // Must follow setContentView, because onShow looks up the WebView by id.
        currentlyDisplayingEula!!.onShow(this)
    }

    /**
     * The back arrow goes through onBackPressed, so the settings redirect there applies to it as
     * well.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<MaxToolbar>(R.id.termsToolbar))
        findViewById<MaxToolbar>(R.id.termsToolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        findViewById<MaxToolbar>(R.id.termsToolbar).setTitle(R.string.incoming_outgoing_signup_toolbar_title)
        findViewById<MaxToolbar>(R.id.termsToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        AnalyticsAgent.logEvent("EULA presented")
    }

    /**
     * The acceptance is stored before launchNextActivity runs; this screen only finishes itself
     * for VoWiFi-only clients and otherwise stays on the back stack.
     */
    fun onAccept(view: View) {
        log.user("Accepted EULA")
        storeAcceptance(true)
        launchNextActivity()
        if(brandingUtils.isVoWiFiOnlyClient) {
            finish()
        }
    }

    public override fun onRetainCustomNonConfigurationInstance(): Any? {
        return currentlyDisplayingEula
    }

    /**
     * The key comes from the displayed enum, so the two agreements are tracked separately;
     * accepting the CARRIER EULA writes true under CARRIER_EULA_PREF_KEY and leaves the app key
     * untouched.
     */
    private fun storeAcceptance(accepted: Boolean) {
        Constants.putBoolean(currentlyDisplayingEula!!.getPreferencesKey(), accepted)
        AnalyticsAgent.logEvent("EULA decided", "Action completed", if (accepted) "Completed" else "Cancelled")
    }

    /**
     * Recording false keeps the matching isXTermsActivityRequired check returning true, so the
     * terms are offered again.
     */
    fun onDecline(view: View) {
        log.user("Declined EULA")
        finish()
        storeAcceptance(false)
    }

    override fun onLoginFailed(wasCancelled: Boolean) {
        log.i("Login " + if (wasCancelled) "cancelled" else "failed")
        // Any failure resets acceptance to false, and so does a cancellation unless the client is
        // VoWiFi-only; for example, a cancel on a VoWiFi-only client keeps the stored value, while
        // a failure there still clears it.
        if (!(brandingUtils.isVoWiFiOnlyClient && wasCancelled)) {
            log.i("Set EULA as rejected")
            storeAcceptance(false)
        }
        unbindServices()
    }

    override fun onBackPressed() {
        // Only when opened from settings on a VoWiFi-only client is the settings screen started
        // before the default back handling finishes this one.
        if(fromSettings && brandingUtils.isVoWiFiOnlyClient) {
            startActivity(Intent(this, StandaloneSettingsActivity::class.java))
        }
        super.onBackPressed()
    }

    /**
     * Each constant pairs the file to display with the preference key that records its acceptance,
     * so what is shown and what is stored always match.
     */
    enum class EulaEnum {
        CARRIER {
            override fun getEulaFilepath(brandingUtils: BrandingUtils): String {
                return brandingUtils.cdapEulaFilepath
            }

            override fun getPreferencesKey(): String {
                return CARRIER_EULA_PREF_KEY
            }
        },
        APP {
            override fun getEulaFilepath(brandingUtils: BrandingUtils): String {
                return brandingUtils.appEulaFilepath
            }

            override fun getPreferencesKey(): String {
                return EULA_PREF_KEY
            }
        };

        /**
         * Returns the filepath to the EULA which should be displayed for this EulaEnum.
         */
        abstract fun getEulaFilepath(brandingUtils: BrandingUtils): String

        /** Returns the preferences key storing whether this EULA has been accepted  */
        abstract fun getPreferencesKey(): String

        /** Load this EULA into the activity's WebView  */
        fun onShow(termsActivity: TermsActivity) {
            log.d("Show " + this + " EULA")
            // Fill the WebView with the URL described by this EULA
            val webView: WebView = termsActivity.findViewById(R.id.eulaWebView)
            val brandingUtils = termsActivity.brandingUtils
            // The path from BrandingUtils is passed straight to loadUrl as the URL.
            webView.loadUrl(getEulaFilepath(brandingUtils))
            // Overlay scrollbars sit inside the padded area over the content and add no width.
            webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        }
    }
}

/** The key to use to store whether the App EULA has been accepted  */
private const val EULA_PREF_KEY = "com.cysadex.cp.Telkomsel_12501.PrefsEULA"

/**
 * Kept apart from the app key so the carrier agreement's acceptance is independent of the app one.
 */
private const val CARRIER_EULA_PREF_KEY = "com.cysadex.cp.Telkomsel_12501.PrefsCarrierEULA"
