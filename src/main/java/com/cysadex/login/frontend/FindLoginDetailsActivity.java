package com.cysadex.login.frontend;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

/**
 * Lets the user type the service provider ID and, optionally, the subscriber number and password.
 * They are held in Constants while the provider's branding is fetched; the CDAP result receiver of
 * StartLoginActivity reads them back and carries on with the login.
 */
public class FindLoginDetailsActivity extends StartLoginActivity {
	private static final Logger log = new Logger(FindLoginDetailsActivity.class);

	private EditText providerIdField;
	private EditText subscriberField;
	private EditText passwordField;

	public FindLoginDetailsActivity() {
		super(Type.FIND_LOGIN_DETAILS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_login_details);
		providerIdField = findViewById(R.id.find_login_provider_id);
		subscriberField = findViewById(R.id.find_login_subscriber);
		passwordField = findViewById(R.id.find_login_password);

		// Details from a deep link, if any, are offered for the user to check.
		providerIdField.setText(dynamicCdapId);
		subscriberField.setText(dynamicSubscriber);
		passwordField.setText(dynamicPassword);
	}

	public void onFindLoginDetails(View view) {
		String providerId = providerIdField.getText().toString().trim();
		if (providerId.isEmpty()) {
			providerIdField.setError(getString(R.string.login_provider_id_required));
			return;
		}
		log.user("Find login details for service provider ", providerId);

		Constants.putString(Constants.PREF_DYNAMIC_CDAP_ID, providerId);
		Constants.putString(Constants.PREF_DYNAMIC_SUBSCRIBER, emptyToNull(subscriberField.getText().toString().trim()));
		Constants.putString(Constants.PREF_DYNAMIC_PASSWORD, emptyToNull(passwordField.getText().toString()));
		retrieveBranding(providerId);
	}

	private static String emptyToNull(String value) {
		return value.isEmpty() ? null : value;
	}
}
