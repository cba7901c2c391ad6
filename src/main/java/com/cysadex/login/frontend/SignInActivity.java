package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.ServiceIndication;
import com.cysadex.log.Logger;
import com.cysadex.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The sign-in screen that the account authenticator opens. The number and password are checked
 * with the CommPortal sign-in server; on success the mailbox is stored and made current and the
 * result goes back to AccountManager. A refused password only shows a message.
 */
public class SignInActivity extends EnhancedAccountAuthenticatorActivity {
	private static final Logger log = new Logger(SignInActivity.class);

	private EditText numberField;
	private EditText passwordField;
	private TextView messageView;
	private AccountManagementInterface accountInterface;

	private final ServiceConnection appServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			accountInterface = ((LocalBinderInterface) service).getAccountInterface();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			accountInterface = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		setTitle(R.string.login_sign_in_title);
		numberField = findViewById(R.id.sign_in_number);
		passwordField = findViewById(R.id.sign_in_password);
		messageView = findViewById(R.id.sign_in_message);

		// The account being confirmed, else the subscriber and password of a dynamic link.
		Intent intent = getIntent();
		String number = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		numberField.setText(number != null ? number : intent.getStringExtra(StartLoginActivity.DYNAMIC_LINK_SUBSCRIBER_KEY));
		passwordField.setText(intent.getStringExtra(StartLoginActivity.DYNAMIC_LINK_PASSWORD_KEY));

		bindService(new Intent(this, AppService.class), appServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(appServiceConnection);
		super.onDestroy();
	}

	public void onSignIn(View view) {
		final String number = numberField.getText().toString().trim();
		final String password = passwordField.getText().toString();
		log.user("Sign in as ", number);
		messageView.setText(R.string.login_signing_in);

		// The server is asked off the main thread; the answer is handled back on it.
		new Thread(() -> {
			try {
				String displayName = signIn(number, password);
				runOnUiThread(() -> onSignInAnswer(number, displayName));
			} catch (IOException e) {
				log.exception("Sign-in request failed", e);
				runOnUiThread(() -> messageView.setText(R.string.login_sign_in_failed));
			}
		}).start();
	}

	/**
	 * Asks the CommPortal server (POST /login with the form fields number and password) to check
	 * the number and password.
	 *
	 * @return the subscriber's display name, or null when the server refuses them (403)
	 */
	private String signIn(String number, String password) throws IOException {
		String serverUrl = Constants.getString(ServiceIndication.PREF_COMMPORTAL_URL, ServiceIndication.DEFAULT_COMMPORTAL_URL);
		log.i("Sign in ", number, " at ", serverUrl);
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/login").openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(("number=" + URLEncoder.encode(number, "UTF-8")
						+ "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_FORBIDDEN) {
				return null;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Sign-in got HTTP " + status);
			}
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(FileUtils.readStreamToString(in)).getString("displayName");
			} catch (JSONException e) {
				throw new IOException("Sign-in answer not understood", e);
			}
		} finally {
			connection.disconnect();
		}
	}

	private void onSignInAnswer(String number, String displayName) {
		if (displayName == null) {
			log.i("Sign-in refused for ", number);
			messageView.setText(R.string.login_wrong_password);
			return;
		}
		long mailboxId = accountInterface.addMailbox(number, displayName);
		accountInterface.setCurrentMailbox(mailboxId);
		Constants.putBoolean(Constants.PREF_HAS_LOGGED_IN, true);
		log.i("Signed in ", number, " as mailbox ", mailboxId);

		// The engine signs in to SIP with the CommPortal username; the login screens wait for LOGGED_IN.
		startService(new Intent(this, AppService.class)
				.setAction("com.cysadex.cp.Telkomsel_12501.call.action.LOGGED_IN")
				.putExtra("auth_user_name", number));
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.cysadex.cp.Telkomsel_12501.LOGGED_IN"));

		// confirmCredentials later looks the account up by this name.
		AccountManager.get(this).addAccountExplicitly(new Account(number, Constants.ACCOUNT_TYPE), null, null);
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, number);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		result.putLong("com.cysadex.cp.Telkomsel_12501.MailboxId", mailboxId);
		setAccountAuthenticatorResult(result);
		finish();
	}
}
