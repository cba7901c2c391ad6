/*
 * Shows the settings title and one line naming the mailbox that MailboxId.get reads from the
 * launching intent's extras.
 */
package com.cysadex.settings.frontend;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.common.MailboxId;
import com.cysadex.cp.Telkomsel_12501.R;

/**
 * The settings screen; it shows the mailbox it was opened for.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_title);
		TextView text = new TextView(this);
		// The extras are passed as they are; a launch without extras hands MailboxId.get a null
		// bundle.
		text.setText(getString(R.string.settings_mailbox, MailboxId.get(getIntent().getExtras())));
		setContentView(text);
	}
}
