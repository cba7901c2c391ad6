/*
 * Shows MeetingsFragment in its own activity under a logo toolbar, passing the launch intent's
 * extras to the fragment as arguments. On first creation only, it also opens SettingsActivity on
 * top if either tab extra names SETTINGS. Service connections are forwarded to a MainTabHelper
 * created in onCreate.
 */
package com.cysadex.meeting.frontend

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

import com.cysadex.common.frontend.MaxToolbar
import com.cysadex.cp.Telkomsel_12501.R
import com.cysadex.global.frontend.MainTabHelper
import com.cysadex.global.frontend.StandaloneActivity
import com.cysadex.global.frontend.TabEnum
import com.cysadex.settings.frontend.SettingsActivity
import com.cysadex.util.frontend.ViewUtils

/**
 * Standalone version of the meetings fragment.
 */
class StandaloneMeetingActivity : StandaloneActivity() {

    /**
     * Assigned in onCreate; onServiceConnected uses it.
     */
    private lateinit var helper: MainTabHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.standalone_meeting)
        setUpToolbar()

        helper = MainTabHelper(this)
        val fragment = MeetingsFragment()
        fragment.arguments = intent.extras
        // The fragment is replaced on every creation, including re-creation. Allowing state loss
        // means the commit may be dropped if state was already saved.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentHolder, fragment).commitAllowingStateLoss()

        val tabId = intent.getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabId")
        val tabToFocus = intent.getSerializableExtra("com.cysadex.cp.Telkomsel_12501.TabIdToFocus")
        // If this is a re-creation, we don't need to bring up the settings stack
        val settingsNeedOpening = savedInstanceState == null &&
                (TabEnum.SETTINGS == tabId || TabEnum.SETTINGS == tabToFocus)

        if (settingsNeedOpening) {
            val settingsIntent = Intent(this, SettingsActivity::class.java)
            // All original extras, including the tab ids, are forwarded to the settings screen.
            settingsIntent.putExtras(intent)
            startActivity(settingsIntent)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        helper.onServiceConnected(name, service, accountInterface)
    }

    private fun setUpToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setLogo(R.drawable.in_app_logo)
        supportActionBar!!.setDisplayUseLogoEnabled(true)
        findViewById<MaxToolbar>(R.id.toolbar).setTitle(R.string.label_application)
        findViewById<MaxToolbar>(R.id.toolbar).setNavigationIcon(null)
        // Margins and padding are given in dp and converted to pixels, so they scale with screen
        // density.
        findViewById<MaxToolbar>(R.id.toolbar).setTitleMargin(ViewUtils.dpToPx(this, 11), 0, 0, 0)
        findViewById<MaxToolbar>(R.id.toolbar).setPadding(ViewUtils.dpToPx(this, 16), 0, 0, 0)
    }
}
