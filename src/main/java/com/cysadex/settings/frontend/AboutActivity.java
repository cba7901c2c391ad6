/*
 * Builds the about screen as one TextView, filling the about text with the application label and
 * the version the Koin-provided BrandingUtils reports.
 */
package com.cysadex.settings.frontend;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Telkomsel_12501.R;

import org.koin.java.KoinJavaComponent;

/**
 * Shows the application name and version.
 */
public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_about_title);
		// Resolved from Koin's global container, so a BrandingUtils definition must be registered
		// before this screen opens.
		String version = KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).getVersion();
		TextView text = new TextView(this);
		text.setText(getString(R.string.settings_about_text, getString(R.string.label_application), version));
		setContentView(text);
	}
}
