/*
 * Hands AccountManager the binder of a private AbstractAccountAuthenticator, created once in
 * onCreate. addAccount, confirmCredentials and updateCredentials each answer with a KEY_INTENT
 * bundle. That bundle launches SignInActivity with the caller's options, the account name when
 * there is one, and the AccountManager response. hasFeatures always answers false. editProperties
 * and getAuthToken return an unsupported-operation error bundle, and getAuthTokenLabel returns
 * null.
 */
package com.cysadex.login;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.cysadex.log.Logger;
import com.cysadex.login.frontend.SignInActivity;

/**
 * The authenticator of the app's account type (res/xml/authenticator.xml). AccountManager binds to
 * it when StartLoginActivity adds an account or confirms credentials; both open the sign-in screen.
 */
public class AccountAuthenticatorService extends Service {
	private static final Logger log = new Logger(AccountAuthenticatorService.class);

	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onBind, so every bind reuses this one authenticator.
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		log.i("Bind authenticator: ", intent);
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator {
		private final Context context;

		Authenticator(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * An intent for the sign-in screen that reports back through the response. The options
		 * carry the dynamic link login data, if any.
		 */
		private Bundle signInIntentResult(AccountAuthenticatorResponse response, Account account, Bundle options) {
			Intent intent = new Intent(context, SignInActivity.class);
			// The options may be null. When given, they are copied in first, so a KEY_ACCOUNT_NAME
			// among them is overwritten by the account name put next.
			if (options != null) {
				intent.putExtras(options);
			}
			// addAccount passes no account, so only confirmCredentials and updateCredentials
			// supply a name. SignInActivity prefers this name over a dynamic-link subscriber.
			if (account != null) {
				intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
			}
			// The response lets the launched screen answer the AccountManager call that is still
			// waiting for a result.
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			Bundle result = new Bundle();
			result.putParcelable(AccountManager.KEY_INTENT, intent);
			return result;
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
		                         String[] requiredFeatures, Bundle options) {
			log.i("Add account of type ", accountType);
			return signInIntentResult(response, null, options);
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			// A caller of confirmCredentials or updateCredentials must pass an account, since its
			// name is read here and again in signInIntentResult.
			log.i("Confirm credentials of ", account.name);
			return signInIntentResult(response, account, options);
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
		                                Bundle options) {
			log.i("Update credentials of ", account.name);
			return signInIntentResult(response, account, options);
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			// The account type has no features.
			Bundle result = new Bundle();
			result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return result;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return unsupported("The account has no properties to edit");
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
		                           Bundle options) {
			return unsupported("The app uses no auth tokens");
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			// The app uses no auth tokens, so there is no label.
			return null;
		}

		private Bundle unsupported(String message) {
			Bundle result = new Bundle();
			// The bundle holds an error code and a message instead of a result, so the
			// AccountManager caller receives a failure rather than data.
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
			return result;
		}
	}
}
