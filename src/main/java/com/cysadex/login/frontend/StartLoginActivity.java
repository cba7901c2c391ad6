package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.cdap.CDAPResults;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.MaxLocalBroadcastReceiver;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.MailboxSticky;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginFlow;
import com.cysadex.meeting.MeetingSdk;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.pps.SipStore;
import com.cysadex.qrscanner.frontend.ScannerActivity;
import com.cysadex.settings.frontend.AboutActivity;
import com.cysadex.util.Strings;

import java.io.IOException;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * Base class for all login related activities. Extend this activity if you are an activity that is part of the 
 * login flow e.g. initial arrival on splash screen, choosing terms and conditions.
 * 
 * This activity retrieves the account interface and sets up a broadcast receiver for receiving "LOGGED_IN" 
 * broadcasts. Once the AppService and the user account are all up and running it hands over to 
 * {@link StartLoginHelper} to continue the login workflow.
 * onLoginSuccess is called (by the logged in broadcast receiver) if the client logs in successfully. 
 * onLoginFailed is called (by the run method) if the client fails to login. 
 */
@SuppressWarnings("MissingPermission")
public abstract class StartLoginActivity extends EnhancedAccountAuthenticatorActivity implements AccountManagerCallback<Bundle> {
	public static final String DYNAMIC_LINK_ANDROID_ID_KEY = "DYNAMIC_LINK_ANDROID_ID_KEY";
	public static final String DYNAMIC_LINK_PASSWORD_KEY = "DYNAMIC_LINK_PASSWORD_KEY";
	public static final String DYNAMIC_LINK_SUBSCRIBER_KEY = "DYNAMIC_LINK_SUBSCRIBER_KEY";
	private static final Logger log = new Logger(StartLoginActivity.class);
	public static final BinderFactory binderFactory = new BinderFactory();
	protected final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
	private boolean providerSelectedByDynamicLink;
	// The kind of login activity this is.
	public enum Type {
		SPLASHSCREEN,
		LANDING_PAGE,
		CHOOSE_PROVIDER,
		POST_CDAP,
		FIND_LOGIN_DETAILS,
		QR_SCANNER
	}

	// Cdap ID that we get from the deep link used to launch the app, or scanned from a QR code
	protected String dynamicCdapId;
	// Contains the subscriber key as present in the QR code or deep link
	protected String dynamicSubscriber;
	// Contains the password key as present in the QR code or deep link 
	protected String dynamicPassword;
	protected CDAPRetrieval cdapRetrieval;
	protected LocalBinderInterface binder;
	protected AccountManagementInterface accountInterface;
	protected boolean serviceBound;
	protected final Type activityType;
	protected TabEnum tabToOpen;
	
	private static final String CDAP_ID_DEV_PREFIX = "cdapdev_";
	
	public static void logDynamicLinkProvider(String providerFound) {
		AnalyticsParams params = new AnalyticsParams();
		params.add("service provider identified\u2019", providerFound);
		AnalyticsAgent.logEvent("App launched using CDAP login link", 
				params);
	}

	public StartLoginActivity(Type activityType) {
		this.activityType = activityType;
	}
	
	/**
	 * Retrieves the cdap id, subscriber and password from url parameters if they are present. 
	 * 
	 * Called by the derived class, if required, when it receives an Intent. 
	 * 
	 * @param data the URI to read the parameters from
	 */
	protected void fetchUrlParams(Uri data) {
		Set<String> paramNames = data.getQueryParameterNames();
		// Names are matched ignoring case, and the fields are never cleared here, so a parameter
		// absent from this URI keeps any value set earlier. The password is stored but not logged.
		for (String paramName : paramNames) {
			if ("android_id".equalsIgnoreCase(paramName)) {
				dynamicCdapId = data.getQueryParameter(paramName);
				log.i("Deep link CDAP ID = " + dynamicCdapId);
			} else if ("subscriber".equalsIgnoreCase(paramName)) {
				dynamicSubscriber = data.getQueryParameter(paramName);
				log.i("Deep link subscriber number = " + dynamicSubscriber);
			} else if ("password".equalsIgnoreCase(paramName)) {
				dynamicPassword = data.getQueryParameter(paramName);
			}
		}

		// The dev CDAP flag is written only when a CDAP ID arrived. Without one, the stored flag
		// is left as it was.
		if (!Strings.isEmpty(dynamicCdapId)) {
			if (dynamicCdapId.startsWith(CDAP_ID_DEV_PREFIX)) {
				// startsWith has already matched, so indexOf gives 0 and this drops the first
				// eight characters. For example, "cdapdev_abc" becomes "abc" and the dev CDAP flag
				// is set to true.
				dynamicCdapId = dynamicCdapId.substring(dynamicCdapId.indexOf(CDAP_ID_DEV_PREFIX) + CDAP_ID_DEV_PREFIX.length());
				Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.UseDevCdap", true);
			} else {
				Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.UseDevCdap", false);
			}
			
			if(Constants.contains("com.cysadex.cp.Telkomsel_12501.ServiceProviderID")) {
				logDynamicLinkProvider("Not required");
			} else {
				retrieveBranding(dynamicCdapId);
			}
		}
	}
	
	public void launchNextActivity(){
		bindServices();
	}

	private void bindServices() {
		// If already bound, the existing connection is reused. While accountInterface is null
		// after a disconnect, this does nothing until onServiceConnected runs again.
		if (serviceBound) {
			onServicesConnected();
		} else {
			log.i("Bind to AppService");
			Intent serviceIntent = new Intent(this, AppService.class);
			// serviceBound holds the result of bindService, so a failed bind is tried again on the
			// next call.
			serviceBound = bindService(serviceIntent, appServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	public void unbindServices() {
		// The guard means repeated calls, including the one from onDestroy, unbind only once.
		if (serviceBound) {
			super.unbindService(appServiceConnection);
			serviceBound = false;
		}
	}

	private final ServiceConnection appServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log.i("onServiceConnected: ", name, ", ", service);
			binder = binderFactory.get(service);
			accountInterface = binder.getAccountInterface();
			log.i("with accountInterface: ", accountInterface);
			onServicesConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log.i("onServiceDisconnected: ", name);
			// Only accountInterface is cleared, which turns onServicesConnected into a no-op while
			// the service is gone.
			accountInterface = null;
		}

	};

	/**
	 * This broadcast receiver is activated once the client logs in successfully.
	 * It then calls onLoginSuccess, which finishes the current activity. 
	 */
	final MaxLocalBroadcastReceiver connReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.LOGGED_IN") {

		@Override
		public void onReceive(Context context, Intent intent) {
			log.i("Successful log in");
			onLoginSuccess();
		}
	};

	private boolean requiresLogin(long mailboxId) {
		MailboxSticky.Entry pswdIntent = PasswordIntent.get().triggered(mailboxId);
		// A login is needed again if a password prompt is pending for this mailbox, or if VoIP or
		// native voice is allowed but no PPS data is stored.
		boolean sipAccountMissingRequiresPpsLogin = (
				(Utils.isAccountVoipAllowed() || Utils.isNativeVoiceAllowed())
					&& (KoinJavaComponent.get(SipStore.class).getPPSData() == null));

		return (sipAccountMissingRequiresPpsLogin || (pswdIntent != null));
	}
	
	private void launchMailbox(long mailboxId) {
		if (!requiresLogin(mailboxId)) {
			StartLoginHelper.launchMailboxOrTutorials(
					this, mailboxId, accountInterface, tabToOpen,
					getIntent().getExtras(), getIntent().getData());
		} else {
			// Make the user login again
			ContentValues acntData = accountInterface.getMailboxData(mailboxId);
			
			// Without stored mailbox data there is no number to confirm credentials against, so a
			// fresh account is added instead.
			if (acntData == null) {
				log.w("No mailbox data found for mailbox ", mailboxId);
				addAccount();
			}
			else {				
				log.i("Force user to login again to mailbox ", mailboxId);
				// The mailbox is made current before confirming credentials, so the result in
				// run() applies to this mailbox.
				accountInterface.setCurrentMailbox(mailboxId);
				confirmCredentials(acntData, this, this);
			}
		}
	}

	@SuppressWarnings("deprecation")
	protected void addAccount() {
		log.i("Add a new account");
		Bundle bundleWithLoginData = getBundleWithLoginData();
		
		AccountManager accountManager = AccountManager.get(this);
		// The account type is passed both as the account type and as the auth token type. The
		// result comes back through run(), because this activity is the callback.
		accountManager.addAccount(
				Constants.ACCOUNT_TYPE,
				Constants.ACCOUNT_TYPE,
				null,
				(dynamicCdapId == null) ? null : bundleWithLoginData, 
				this,
				this,
				null);
	}
	
	/**
	 * Store dynamicCdapId, dynamicSubscriber, and dynamicPassword in a bundle, if the cdap ID is present 
	 * (the other parameters can be null)
	 * @return the bundle with the login data if the cdap ID is present. Otherwise, an empty bundle
	 */
	private Bundle getBundleWithLoginData() {
		Bundle bundleWithLoginData = new Bundle();
		if (dynamicCdapId != null) {
			// Subscriber and password may be null and are stored as null.
			bundleWithLoginData.putString(DYNAMIC_LINK_ANDROID_ID_KEY, dynamicCdapId);
			bundleWithLoginData.putString(DYNAMIC_LINK_SUBSCRIBER_KEY, dynamicSubscriber);
			bundleWithLoginData.putString(DYNAMIC_LINK_PASSWORD_KEY, dynamicPassword);
		}
		
		return bundleWithLoginData;
	}

	private void confirmCredentials(ContentValues acntData, Activity context, AccountManagerCallback<Bundle> callback) {
		
		String username = acntData.getAsString("number");
		
		log.i("Make user login again for account ", username);
		
		// The account name is the mailbox's "number" value and must match the name the account was
		// added under.
		Account account = new Account(username, Constants.ACCOUNT_TYPE);
		
		AccountManager manager = AccountManager.get(context);
		Bundle bundleWithLoginData = getBundleWithLoginData();
		manager.confirmCredentials(
				account,
				(dynamicCdapId == null) ? null : bundleWithLoginData, 
				context,
				callback,
				null);
	}
	
	/**
	 * This is called to retrieve the CDAP service provider branding using the given service provider ID,
	 * which is stored first.
	 * @param serviceProviderId the ID of the service provider that we need to find the branding for.
	 */
	protected void retrieveBranding(String serviceProviderId) {
		log.user("Service provider id from dynamic link: ", serviceProviderId);
		// The new provider ID is stored and the previous branding revision is cleared before
		// retrieval starts. Dialog 20 stays up until cdapResultReceiver removes it.
		Constants.putString("com.cysadex.cp.Telkomsel_12501.ServiceProviderID", serviceProviderId);
		Constants.remove("com.cysadex.cp.Telkomsel_12501.BrandingRevision");
		showDialog(20);
		cdapRetrieval.retrieveServiceProviderBranding(null);
	}
	
	/**
	 * Receiver for CDAP request results.
	 */
	private final MaxLocalBroadcastReceiver cdapResultReceiver = new MaxLocalBroadcastReceiver("com.cysadex.cp.Telkomsel_12501.CdapRequestComplete") {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The sender puts the CDAPResults ordinal in the extra, so both sides depend on the
			// enum order, and reordering CDAPResults changes what is received. A missing extra
			// reads as CDAP_UNEXPECTED_ERROR and so lands in the default branch.
			CDAPResults cdapResult = CDAPResults.values()[intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.CdapResult",
					CDAPResults.CDAP_UNEXPECTED_ERROR.ordinal())];
			log.i("Received CDAP result: ", cdapResult);

			removeDialog(20);

			// On the FindLoginDetailsActivity the CDAP ID (and optionally subscriber number and password) are
			// held in Constants. Read them back from there and then remove them from Constants.
			if (StartLoginActivity.this instanceof FindLoginDetailsActivity) {
				// These values are read once and then removed, so a later CDAP result will not
				// reuse them.
				dynamicCdapId = Constants.getString("com.cysadex.cp.Telkomsel_12501.dynamicCdapId"); 
				dynamicSubscriber = Constants.getString("com.cysadex.cp.Telkomsel_12501.dynamicSubscriber");
				dynamicPassword = Constants.getString("com.cysadex.cp.Telkomsel_12501.dynamicPassword");

				Constants.remove("com.cysadex.cp.Telkomsel_12501.dynamicCdapId");
				Constants.remove("com.cysadex.cp.Telkomsel_12501.dynamicSubscriber");
				Constants.remove("com.cysadex.cp.Telkomsel_12501.dynamicPassword");
			}

			switch (cdapResult) {
			case CDAP_BRANDING_SUCCESS:
				onCDAPBrandingSuccess();
				log.i("CDAP retrieval successful");
				break;

			case CDAP_LIST_SUCCESS:
				// This will be received when the cdap list is retrieved regardless of whether this is for a dynamic cdap login
				// or not, so we shouldn't do anything here.
				log.i("CDAP retrieval successful");
				break;

			case CDAP_UNKNOWN_HOST:
				log.i("Cannot resolve host");
				// Unknown host during the QR scanner activity means that there is no usable network to retrieve
				// the CDAP details. 
				if (StartLoginActivity.this instanceof ScannerActivity) {
					((ScannerActivity)StartLoginActivity.this).handleNoNetworkAfterQRScan();
				}
				break;

			default:
				// The dynamic link didn't give a valid CDAP ID, or branding wasn't correctly downloaded from that CDAP.
				// This is logged and the user is taken to the service provider selection screen.
				logDynamicLinkProvider("False");
				log.i("CDAP retrieval was not successful, reason: " + cdapResult.name() + " CDAP ID = " + dynamicCdapId + ", taking user to CDAP selection screen");            	
				launchServiceProviderActivity();
			} 
		}
	};

	/**
	 * Called when CDAP service provider branding has been successfully downloaded.
	 */
	private void onCDAPBrandingSuccess() {
		log.d("Successfully retrieved service provider branding");
		// Now that the branding has been downloaded, initialize the Meeting SDK
		MeetingSdk.getInstance().initialize(this);

		logDynamicLinkProvider("True");
		providerSelectedByDynamicLink = true;
		// The scanner screen closes once the next step of the flow has started. Other screens stay
		// open.
		launchNextActivity();
		if(this instanceof ScannerActivity){
			finish();
		}
	}

	/**
	 * This is called to handle the failure of a service provider ID download
	 * received with a dynamic link
	 */
	private void launchServiceProviderActivity(){
		log.i("Failed fetching branding for service provider id received from dynamic link");
		launchActivity(ServiceProviderSelectionActivity.createIntent(this));
	}

	@Override
	protected void onDestroy() {
		connReceiver.unregister();
		super.onDestroy();
		unbindServices();
	}

	@Override
	protected void onStart() {
		if (this instanceof FindLoginDetailsActivity || this instanceof ScannerActivity) {
			// This receiver is registered only on the screens that fetch branding through it.
			cdapResultReceiver.register();
		}
		// We set loginActivityShown, which helps us place the app in the right state if we are interrupted
		// while filling out login details. We do not change loginActivityShown if this is a splash screen.
		if (!(this instanceof SplashScreenActivity)) {
			// The activity name is recorded before super.onStart, so subclass start code already
			// sees the updated LoginFlow state.
			LoginFlow.loginActivityShown = this.getClass().getSimpleName();
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		cdapResultReceiver.unregister();
		super.onStop();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		cdapRetrieval = new CDAPRetrieval(this);
		// This is paired with the unregister call in onDestroy, so LOGGED_IN is received for the
		// whole lifetime of the activity.
		connReceiver.register();
		
		// If this is a deep link login attempt the intent should contain the cdap and username details
		if (getIntent().hasExtra(DYNAMIC_LINK_ANDROID_ID_KEY)) {
			// The fields are set in onCreate before super.onCreate, so subclasses see them as soon
			// as their own onCreate calls super.
			dynamicCdapId = getIntent().getStringExtra(DYNAMIC_LINK_ANDROID_ID_KEY);
			dynamicSubscriber = getIntent().getStringExtra(DYNAMIC_LINK_SUBSCRIBER_KEY);
			dynamicPassword = getIntent().getStringExtra(DYNAMIC_LINK_PASSWORD_KEY);
		}

		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 20 must match the id used by showDialog in retrieveBranding and removeDialog in
		// cdapResultReceiver.
		if (id == 20) {
			return createProgressDialog();
		} else {
			return super.onCreateDialog(id);
		}
	}
	
	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.please_wait));
		// The dialog cannot be cancelled, so it stays until a CDAP result arrives.
		dialog.setCancelable(false);
		return dialog;
	}

	private void onServicesConnected() {
		if (accountInterface != null) {
			onServicesConnectedWithAccountInterface();
		}
	}

	private void onServicesConnectedWithAccountInterface() {
		ContentValues currentMailbox = accountInterface.getCurrentMailbox();
		boolean meetingHandled = false;
		boolean hasMailbox = currentMailbox != null;
		// MailboxId.LOGGED_OUT stands for "no mailbox" throughout this method.
		long mailboxId = hasMailbox ? currentMailbox.getAsLong("_id") : MailboxId.LOGGED_OUT;

		log.i(hasMailbox ? "Has " : "Doesn't have ", "current mailbox ", hasMailbox ? mailboxId : "");

		// VoWifi requires OTP authentication before it can set up an account.
		// If VoWifi is the only client and there is a mailbox but OTP authentication is incomplete, remove
		// the mailbox and force the user through OTP authentication again.
		if (brandingUtils.isVoWiFiOnlyClient() && hasMailbox && !Constants.getBoolean("otpAuthComplete", false)) {
			log.i("VoWifi client no longer authenticated, deleting mailbox, id = " + mailboxId);
			accountInterface.deleteMailbox(mailboxId);
			// Both values are reset so that the branches below treat this as having no mailbox and
			// go on to add an account.
			hasMailbox = false;
			mailboxId = MailboxId.LOGGED_OUT;
		}

		// HasLoggedIn falls back to hasMailbox when it has never been stored. A service provider
		// ID must also be stored. The result is only logged here.
		boolean hasServiceProvider = Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.HasLoggedIn", hasMailbox)
				&& Constants.contains("com.cysadex.cp.Telkomsel_12501.ServiceProviderID");

		log.i(hasServiceProvider ? "Found" : "No", " stored service provider");
		log.i("Not using CDAP");

		boolean isMeetingAllowed = brandingUtils.isMeetingAllowed();

		// Retrieve information from the intent before any activity has launched that may wipe information from it.
		// Check whether the intent contains meeting details.
		Intent intent = getIntent();
		boolean hasMailboxId = intent.hasExtra("com.cysadex.cp.Telkomsel_12501.MailboxId");
		boolean isMeeting = MeetingUtils.hasValidMeetingIdFromIntent(intent);

		boolean hasUsableMailbox = hasMailbox && !requiresLogin(mailboxId);
		// If we were previously on the FindLoginDetailsActivity (as determined by LoginFlow.loginActivityShown
		// being set to the name of that activity), we don't show the landing page again.
		boolean doNotReshowFindLoginDetails = LoginFlow.loginActivityShown != null
				&& LoginFlow.loginActivityShown.equals(FindLoginDetailsActivity.class.getSimpleName());
		
		// If the intent carries a valid meeting ID, hand it over to the meeting handling.
		// This is done before the checks for terms of service in order that the user is met
		// with a meeting screen directly. 
		if (isMeetingAllowed && binder.getMeetingInterface() != null && isMeeting) {
			MeetingUtils.handleMeetingUrl(this, intent, binder.getMeetingInterface(),
					hasUsableMailbox, accountInterface, activityType == Type.SPLASHSCREEN);
			meetingHandled = true;
		}
		// Otherwise, if meetings are allowed and either we have no mailbox, or we need to login again,
		// and we are starting from the splashscreen, the user should be taken to the landing page (the activity
		// where users choose whether to login or join a meeting).
		// We only go to this activity if the user hasn't previously been on the page for retrieving service
		// provider details (FindLoginDetailsActivity).
		else if (isMeetingAllowed && (!hasMailbox || requiresLogin(mailboxId))
				&& activityType == Type.SPLASHSCREEN && !doNotReshowFindLoginDetails) {
			log.i("Need to select action - login or join meeting");
			launchActivity(LandingPageActivity.createIntent(this, dynamicCdapId, dynamicSubscriber, dynamicPassword));
		} 
		else {
			// If we are required to do an incoming/outgoing call based signup with the
			// platform before taking the user into the client we start that activity
			// now.
			
			if (IncomingOutgoingSignupActivity.isSignupActivityRequired()) {
				log.i("Need incoming/outgoing signup");
				Intent callSystemIntent = IncomingOutgoingSignupActivity.createIntent(
						this,
						dynamicCdapId,
						dynamicSubscriber,
						dynamicPassword);
				
				callSystemIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchActivity(callSystemIntent);
			}
			else if (TermsActivity.isAppTermsActivityRequired() || TermsActivity.isCarrierTermsActivityRequired()) {
				log.i("Need to agree to terms");
				
				Intent intentEULA = new Intent(this, TermsActivity.class);
				// Carrier terms are shown on their own only once app terms are done. When app
				// terms are still required this is false, even if carrier terms are also
				// outstanding.
				intentEULA.putExtra("ShowCarrierEula", !TermsActivity.isAppTermsActivityRequired());
				
				intentEULA.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				launchActivity(intentEULA);
			} else if (hasMailboxId && intent.getLongExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", MailboxId.LOGGED_OUT) != MailboxId.LOGGED_OUT) {
				long mailboxIdFromIntent = intent.getLongExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", MailboxId.LOGGED_OUT);
				// A mailbox ID on the intent takes precedence over the current mailbox.
				log.i("Mailbox ID on Intent: ", mailboxIdFromIntent);
				launchMailbox(mailboxIdFromIntent);
			} else if (!hasMailbox) {
				// No mailbox, so add one
				log.i("No mailbox, need to add account");
				addAccount();
			} else if (intent.getBooleanExtra("com.cysadex.cp.Telkomsel_12501.ForceAddAccount", false)) {
				// The CoS has changed, so add the account again
				log.i("Add account as CoS has changed");
				addAccount();
			} else if (mailboxId != MailboxId.LOGGED_OUT) {
				log.i("Already have mailbox - launch it");
				launchMailbox(mailboxId);
			} else {
				// Last resort
				log.i("Add account as last resort");
				addAccount();
			}
		}

		// Perform any tasks that are completely finished at this point.
		// If this is the first activity, and we didn't show a meeting screen we're done.
		// Otherwise, we may still need to log in to the meeting later, so defer until then.
		
		if (activityType == Type.SPLASHSCREEN && !meetingHandled) {
			// The splash screen finishes after starting the next activity. When a meeting was
			// handled it stays, because the meeting may still need a login later.
			finish();
		}
	}
	
	public void launchActivity(Intent launchIntent) {
		log.i("Launch activity: ", launchIntent);
		// The next activity is told it is the first activity only when it was launched from the
		// splash screen.
		startActivity(launchIntent.putExtra("com.cysadex.cp.Telkomsel_12501.IsFirstActivity",
				activityType == Type.SPLASHSCREEN));
	}

	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		try {
			log.d("Waiting for result from AccountManager for", this, "...");

			// getResult blocks until AccountManager finishes. It throws when the user cancels or
			// when authentication or I/O fails.
			Bundle result = future.getResult();
			
			log.i("AccountManager has returned for ", this, "!");
			StartLoginHelper.launchMailboxOrTutorials(
					this, result.getLong("com.cysadex.cp.Telkomsel_12501.MailboxId"), accountInterface, tabToOpen,
					null, null);
			onLoginSuccess();

		} catch (OperationCanceledException e) {
			log.i("User cancelled login, exiting");
			// true means the user cancelled; false covers authenticator and I/O failures.
			// Subclasses override this method to react.
			onLoginFailed(true);

		} catch (AuthenticatorException e) {
			log.i("Failed to login, exiting: ", e);
			onLoginFailed(false);

		} catch (IOException e) {
			log.i("IOException, exiting: ", e);
			onLoginFailed(false);
		}
	}

	/** 
	 * Once the login is successful run derived class processing and finish
	 * the login activity.
	 */
	protected void onLoginSuccess() {
		log.i("Login success");
		IMHelper.maybeStartIMService(this);
		finish();
	}

	protected void onLoginFailed(boolean isCancelled) {
		log.i("Login ", isCancelled ? "cancelled" : "failed");
	}

	/**
	 * Log message when the menu is created. Then generate a generic menu bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log.d("Creating menu bar");
		// Inflate the menu; this adds items to the action bar.
		getMenuInflater().inflate(R.menu.prelogin_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.prelogin_menu_about:
			log.user("Menu option for about menu pressed");
			Intent aboutActivityLaunch = new Intent(this, AboutActivity.class);
			startActivity(aboutActivityLaunch);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	static class BinderFactory {
		LocalBinderInterface get(IBinder service) {
			// The cast holds only for a binder returned by AppService in this process. Any other
			// IBinder throws ClassCastException.
			return (LocalBinderInterface) service;
		}
	}
}
