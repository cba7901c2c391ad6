package com.cysadex.login.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.global.App;
import com.cysadex.log.Logger;

/**
 * Asks the user to agree to sign up with the platform through an incoming or outgoing call, for
 * brands that require it, before the login carries on.
 */
public class IncomingOutgoingSignupActivity extends StartLoginActivity {
	private static final Logger log = new Logger(IncomingOutgoingSignupActivity.class);

	public IncomingOutgoingSignupActivity() {
		super(Type.POST_CDAP);
	}

	/**
	 * Needed only when the brand asks for it and the user has not agreed yet.
	 */
	public static boolean isSignupActivityRequired() {
		return App.getContext().getResources().getBoolean(R.bool.BRAND_INCOMING_OUTGOING_SIGNUP)
				&& !Constants.getBoolean(Constants.PREF_AGREED_SIGNUP, false);
	}

	public static Intent createIntent(Context context, String cdapId, String subscriber, String password) {
		// StartLoginActivity.onCreate reads these back into the dynamic fields.
		return new Intent(context, IncomingOutgoingSignupActivity.class)
				.putExtra(DYNAMIC_LINK_ANDROID_ID_KEY, cdapId)
				.putExtra(DYNAMIC_LINK_SUBSCRIBER_KEY, subscriber)
				.putExtra(DYNAMIC_LINK_PASSWORD_KEY, password);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_outgoing_signup);
		setTitle(R.string.login_signup_title);
	}

	public void onAgreeToSignup(View view) {
		log.user("Agreed to incoming/outgoing signup");
		Constants.putBoolean(Constants.PREF_AGREED_SIGNUP, true);
		launchNextActivity();
	}
}
