package com.cysadex.settings.frontend;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.common.MailboxId;
import com.cysadex.cp.Telkomsel_12501.R;

/**
 * The main screen of a VoWiFi-only client: its settings, showing the mailbox and whether Wi-Fi
 * calling is on.
 */
public class StandaloneSettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_title);
		TextView text = new TextView(this);
		text.setText(getString(R.string.settings_standalone_text,
				MailboxId.get(getIntent().getExtras()),
				getString(VoWiFiHelper.isVoWiFiEnabled() ? R.string.settings_on : R.string.settings_off)));
		setContentView(text);
	}
}
