/*
 * Shows one text telling the user how to report a problem, switching to the after-crash wording
 * when the launching intent flags a critical error.
 */
package com.cysadex.settings.frontend;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

/**
 * The report-a-problem screen; the boolean extra "extra.is_critical_error" says it was opened
 * after a crash.
 */
public class ReportAProblemActivity extends AppCompatActivity {
	private static final Logger log = new Logger(ReportAProblemActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as false, so an ordinary launch from settings gets the normal
		// text.
		boolean isCriticalError = getIntent().getBooleanExtra("extra.is_critical_error", false);
		log.i("Report a problem, critical error: ", isCriticalError);
		setTitle(R.string.settings_report_problem_title);
		TextView text = new TextView(this);
		text.setText(isCriticalError ? R.string.settings_report_problem_after_crash : R.string.settings_report_problem_text);
		setContentView(text);
	}
}
