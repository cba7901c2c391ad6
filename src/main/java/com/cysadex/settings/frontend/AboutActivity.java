package com.cysadex.settings.frontend;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

/**
 * Shows the application name and version.
 */
public class AboutActivity extends AppCompatActivity {
	private static final Logger log = new Logger(AboutActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_about_title);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.exception("Own package not found", e);
		}
		TextView text = new TextView(this);
		text.setText(getString(R.string.settings_about_text, getString(R.string.label_application), version));
		setContentView(text);
	}
}
