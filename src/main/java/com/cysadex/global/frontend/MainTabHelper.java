package com.cysadex.global.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.cdap.CDAPResultListener;
import com.cysadex.cdap.CDAPRetrieval;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.common.TimeUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.App;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.log.LoggerTracker;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.overlay.OverlayUtils;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.ReportAProblemActivity;
import com.cysadex.util.StartupTracker;
import com.cysadex.vm.exceptions.AccountException;
import com.cysadex.vm.frontend.CaptivePortalChecker;

import org.koin.java.KoinJavaComponent;

/**
 * Helper for the main tabbed screen. It ties startup checks, EULA display, crash reporting,
 * presence signalling and logout to the activity's lifecycle, and listens for CDAP results.
 */
public class MainTabHelper extends TabHelper implements CDAPResultListener
{
  private static final Logger log = new Logger(MainTabHelper.class);

  /**
   * Five minutes in milliseconds (5 * 60 * 1000 = 300000). This is how recent a critical error
   * must be for the crash dialog to be offered.
   */
  private static final long CRITICAL_ERROR_DIAGS_INTERVAL = 5 * 60 * 1000;

  /**
   * Request code for the change-default-SMS screen. onActivityResult matches on it to resume the
   * logout.
   */
  private static final int CANCEL_DEFAULT_SMS = 1;

  /**
   * These flags are static, so they outlive a single activity instance. Each popup is then offered
   * at most once per process.
   */
  private static boolean sShownWifiDialog = false;
  private static boolean sShownBatteryDialog = false;
  /**
   * Set when the overlay permission popup is shown, so the battery check waits until the user
   * comes back from that screen.
   */
  private static boolean sJustShownOverlayPermissionPopup = false;

  private final long mMailboxId = MailboxId.get();
  private final BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
  private final ToastDisplayer toaster;
  private CaptivePortalChecker mCaptivePortalChecker;
  private AlertDialog mDialog;

  public MainTabHelper(AppCompatActivity activity)
  {
    super(activity);
    toaster = new ToastDisplayer(activity);
  }

  /**
  * Callback indicating that the tabs are now available, and the application has got a definitive answer on whether it's allowed to launch
  */
  @Override
  public void onTabsDetermined(int tabBitmask)
  {
    // If we've received a fatal error from the PPS, show a dialog containing the error
    // message
    if (Constants.contains("com.cysadex.cp.Telkomsel_12501.ErrorMessage") &&
        !mActivity.isFinishing())
    {
      // This check and the empty-bitmask check below are independent, so one call can raise both
      // dialogs.
      log.w("PPS has returned a fatal error");
      String fatalError = Constants.getString("com.cysadex.cp.Telkomsel_12501.ErrorMessage");
      handleApplicationNotAllowed(fatalError,
                                  false,
                                  R.string.notification_error_title);
    }

    // A bitmask of 0 means no tab is enabled for this user.
    if ((tabBitmask == 0) &&
        !mActivity.isFinishing())
    {
      // User is not allowed to use the application, so show a dialog explaining this
      log.w("User not allowed to use application");
      handleApplicationNotAllowed(brandingUtils.getAppNotAllowedText(),
                                  true,
                                  R.string.ERROR_NOT_CONFIGURED_TITLE);
    }
  }

  @Override
  public void onDestroy(){
    // Only the dialog held in mDialog is dismissed here. Dialogs built locally in other methods
    // are not tracked.
    if (mDialog != null){
      mDialog.dismiss();
      mDialog = null;
    }
    if (mCaptivePortalChecker != null){
      // Cancelling with true allows the running check to be interrupted, so it does not report
      // back to a destroyed activity.
      mCaptivePortalChecker.cancel(true);
      mCaptivePortalChecker = null;
    }
  }

  @Override
  public void onResume(TabEnum currentTab)
  {
    // The critical error check calls into accountInterface, so it is skipped until the service
    // connection exists.
    if (accountInterface != null)
    {
      // Check for and handle critical error whenever the application resumes
      log.d("Connected to service - check for critical error");
      checkForCriticalError();
    }

    // This may start TermsActivity and finish this one, but the steps below still run on this
    // resume.
    maybeDisplayEula(currentTab);

    //Attempt to get service provider branding from CDAP
    CDAPRetrieval cdapRetrieval = new CDAPRetrieval(mActivity);
    cdapRetrieval.retrieveServiceProviderBranding(this);

    notifyUserPresent();

    AnalyticsAgent.logServiceEvent("SYS Running");

    // If the overlay popup sent the user away during onCreate, the battery check skipped then is
    // run now, once.
    if (sJustShownOverlayPermissionPopup)
    {
      // User is getting battery dialog if they needed to after they've been to
      // overlay permission settings.
      sJustShownOverlayPermissionPopup = false;
      checkBatteryOptimization();
    }
  }

  @Override
  public void notifyServiceProviderIdInvalid()
  {
    log.w("CDAP service provider id was invalid - logout");
    accountInterface.logoutAccount(mMailboxId, "CDAP Error");
  }

  void checkWifiSleepPolicy()
  {
    if (!sShownWifiDialog && Utils.wifiMaySleep(mActivity.getContentResolver()))
    {
      AnalyticsAgent.logEvent("Bad wifi sleep policy");
      // The flag is set before the dialog is shown, so even a dismissed dialog is not repeated in
      // this process.
      sShownWifiDialog = true;

      showDialog(R.string.startup_check_wifi_sleep_policy_title,
                 R.string.startup_check_wifi_sleep_policy_message,
                 Settings.ACTION_WIFI_SETTINGS,
                 "wifi sleep policy");
    }
  }

  /**
   * The message resource takes the brand name as its format argument. OK sits on the positive
   * button and the settings shortcut on the negative one.
   */
  private void showDialog(int titleStringId, int messageStringId, String settingsAction, String settingName)
  {
    log.i("Warn user about ", settingName, " settings");

    AlertDialog dialog = new AlertDialog.Builder(mActivity)
        .setTitle(titleStringId)
        .setMessage(mActivity.getString(messageStringId, brandingUtils.getName()))
        .setPositiveButton(android.R.string.ok,
                           (dialogInterface, which) -> {
                             log.user("Dismiss ", settingName, " popup");
                             dialogInterface.dismiss();
                           })
        .setNegativeButton(R.string.goto_settings,
                           (dialogInterface, which) -> {
                             log.user("Go to settings for ", settingName, " popup");
                             dialogInterface.dismiss();
                             mActivity.startActivity(new Intent(settingsAction));
                           })
        .create();

    // Set the dialog to be cancellable if the event ocurred outside of the dialog
    dialog.setCanceledOnTouchOutside(true);

    // Display the dialog
    dialog.show();
  }

  private boolean checkOverlayPermission()
  {
    // The first callback records that the permission popup was shown, so onResume runs the battery
    // check on return. The second callback runs the battery check straight away. onCreate also
    // runs the battery check when this returns false.
    return OverlayUtils.checkOverlayPermission(mActivity,
             () ->
               {
                 sJustShownOverlayPermissionPopup = true;
                 return null;
               },
             () ->
               {
                 checkBatteryOptimization();
                 return null;
               });
  }

  void checkBatteryOptimization()
  {
    // Nothing is shown if the app is already exempt from battery optimizations. In that case
    // neither flag is set.
    if (!sShownBatteryDialog)
    {
      if (!((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(mActivity.getPackageName()))
      {
        // The static flag limits the prompt to once per process. The stored BattOptWhitelistDisp
        // flag survives restarts: the first launch shows the plain system request, and later
        // launches show the justification popup first.
        try
        {
          // Ask for permission to ignore battery optimizations
          if (Constants.getBoolean("com.cysadex.cp.Telkomsel_12501.BattOptWhitelistDisp", false))
          {
            // We've shown this pop-up before, so we should show the one with justification this time
            log.d("Shown pop-up before - show justification this time");
            createBatteryJustificationPopup();
          }
          else
          {
            // We haven't shown a battery optimisation pop-up yet, so show the normal one
            // and don't show the one with the justification until the 2nd round
            log.d("Not shown pop-up before - don't show justification");
            requestIgnoreBatteryOptimization();
          }

          // Remember that we've shown the dialog in all instances
          sShownBatteryDialog = true;

          // Set the shared preferences flag
          Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.BattOptWhitelistDisp", true);
        }
        catch (ActivityNotFoundException e)
        {
          // Neither flag is set when this fails, so the prompt is tried again on the next check.
          log.e("Unable to show battery dialog ", e);
        }
      }
    }
  }

  void createBatteryJustificationPopup()
  {
    log.i("createBatteryJustificationPopup");

    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setCancelable(true);
    builder.setTitle(R.string.startup_check_battery_optimizations_title);
    builder.setMessage(mActivity.getString(R.string.battery_optimization_justification_message, mActivity.getString(R.string.BRAND_NAME)));
    // The system request is only opened if the user agrees. Cancelling the popup leaves the app
    // under battery optimization.
    builder.setPositiveButton(android.R.string.yes,
      (dialog, whichButton) -> requestIgnoreBatteryOptimization());

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Asks for permission to ignore battery optimizations
   */
  private void requestIgnoreBatteryOptimization()
  {
    log.i("requestIgnoreBatteryOptimization");

    Intent intent = new Intent();

    // Open the whitelist intent
    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    // The request action reads the target app from a "package:" data URI.
    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));

    mActivity.startActivity(intent);
  }

  /**
   * Check to see if we need to display the crash detected dialog.
   */
  public void checkForCriticalError()
  {
    log.d("checkForCriticalError");
    LoggerTracker loggerTracker = LoggerTracker.getInstance();
    long lastCriticalErrorTime = loggerTracker.getLastCriticalErrorTime();

    // Has a critical error been detected since the app started?
    if (lastCriticalErrorTime != 0L)
    {
      log.d("There has been a critical error - send logs to SAS");

      // The upload happens for every recorded error, however old. Only the dialog is limited to
      // the five-minute window.
      accountInterface.uploadCriticalErrorToSas();

      // Did that critical error occur in the last five minutes?
      if (TimeUtils.currentTimeMillis() < lastCriticalErrorTime + CRITICAL_ERROR_DIAGS_INTERVAL)
      {
        log.d("There has been a critical error in the last ", CRITICAL_ERROR_DIAGS_INTERVAL,
              " milliseconds. Start sendLogDialog.");

        // The crash dialog is not shown over an expired password.
        if (!new PasswordExpirationHelper(App.getContext()).hasPasswordExpired())
        {
          createCrashDetectedDialog();
        }
        else
        {
          log.i("Password expired, not displaying CrashDetectedDialog.");
        }
      }

      // Reset the last critical error time on disk, no matter whether we launched the ReportAProblemActivity or not. We do not want to report a stale crash after the client crashes and restarts or if we stay idle for more than 5 minutes after a crash.
      loggerTracker.resetLastCriticalErrorTime();
    }
  }

  /**
   * Display a EULA to the user if one is required.
   * @param currentTab Optional current tab ID to use for later return to the tab,
   * can be null if no specific tab should be returned to.
   * @return true if an EULA is required, which can be used by overriding classes
   * to control how subsequent processing takes place.
   */
  public boolean maybeDisplayEula(TabEnum currentTab)
  {
    boolean eulaRequired = false;

    if (TermsActivity.isAppTermsActivityRequired() ||
        TermsActivity.isCarrierTermsActivityRequired())
    {
      log.i("Display new EULA to user");
      eulaRequired = true;
      // The current activity is finished, so TermsActivity replaces it. The tab and mailbox extras
      // let it return to the same place.
      Intent eulaIntent = new Intent(mActivity,
                                     TermsActivity.class);
      // We should show the Carrier EULA if the Client EULA was already accepted.
      eulaIntent.putExtra("ShowCarrierEula", !TermsActivity.isAppTermsActivityRequired());
      if (currentTab != null)
      {
        eulaIntent.putExtra("com.cysadex.cp.Telkomsel_12501.TabId", currentTab);
      }
      // A mailbox id of 0 is treated as none, and the extra is left out.
      if (mMailboxId != 0)
      {
        eulaIntent.putExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", mMailboxId);
      }

      mActivity.startActivity(eulaIntent);
      mActivity.finish();
    }
    return eulaRequired;
  }

  public void notifyUserPresent()
  {
    if (accountInterface != null)
    {
      try
      {
        // A failure from AccountException is ignored, and any intent not yet sent is skipped.
        if (accountInterface.isVoipAllowed())
        {
          Intent registerIntent = new Intent(mActivity,
                                             AppService.class).setAction("com.cysadex.cp.Telkomsel_12501.call.action.KICK_REGISTER");
          mActivity.startService(registerIntent);
        }

        // The presence event is sent only while instant messaging is enabled and signed in.
        if (IMHelper.isEnabledAndSignedIn())
        {
          Intent userPresentIntent = new Intent(mActivity,
                                                AppService.class).setAction(Intent.ACTION_USER_PRESENT);
          mActivity.startService(userPresentIntent);
        }
      }
      catch (AccountException e)
      {
      }
    }
  }

  void notifyUserNotPresent()
  {
    if (accountInterface != null)
    {
      try
      {
        // This pairs with the re-register kick in notifyUserPresent. onPause calls it.
        if (accountInterface.isVoipAllowed())
        {
          Intent notPresentIntent = new Intent(mActivity,
                                               AppService.class);
          notPresentIntent.setAction("com.cysadex.cp.Telkomsel_12501.call.action.USER_NOT_PRESENT");
          mActivity.startService(notPresentIntent);
        }
      }
      catch (AccountException e)
      {
      }
    }
  }

  void checkCaptivePortal()
  {
    // The extra is set when the activity is opened from the captive portal notification.
    if (mActivity.getIntent().hasExtra("captive_portal"))
    {
      log.i("We were launched from the captive portal notification");
      toaster.showToast(R.string.connecting, Toast.LENGTH_SHORT);
      mCaptivePortalChecker = new CaptivePortalChecker(mActivity, accountInterface, toaster);
      mCaptivePortalChecker.execute();
    }
  }


  public void updateVisibleMailbox(boolean inForeground,
                            TabEnum currentTab)
  {
    if (messageListInterface != null)
    {
      // We're visible if this tab is showing, and this fragment is in the foreground
      boolean visible = (inForeground &&
                         TabEnum.INBOX.equals(currentTab));
      messageListInterface.setVisibleMailbox(mMailboxId, 1, visible);
    }
  }

  /**
  * Prevent the user from using the application for the reason given
  */
  private void handleApplicationNotAllowed(String reason, boolean hideTabs, int headerResId)
  {
    // This one dialog fragment serves both the PPS fatal error and the not-allowed case. The
    // boolean decides whether the tabs are hidden.
    AppNotAllowedDialogFragment.newInstance(
      reason,
      hideTabs,
      headerResId,
      this)
      .show(mActivity.getSupportFragmentManager(), "");
  }

  void maybeShowErrorDialog()
  {
    log.d("Maybe show an error dialog");

    final Intent intent = mActivity.getIntent();
    if (intent.hasExtra("error_message_id"))
    {
      log.i("We've got an error message to show");
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(R.string.error_dialog_title);
      // The extra holds a string resource id. hasExtra was checked above, so the -1 default is not
      // expected to be used.
      builder.setMessage(intent.getIntExtra("error_message_id", -1));
      builder.setPositiveButton(R.string.global_OK, (dialog, which) -> {
        log.user("Clicked OK on error message dialog");
        // The extra is removed only when OK is pressed. Any other dismissal leaves it on the
        // intent.
        intent.removeExtra("error_message_id");
      });

      final String status_url = brandingUtils.getStatusUrl();

      // The Details button appears only when a status URL is configured.
      if (status_url != null)
      {
        log.d("Got status URL");
        builder.setNeutralButton(R.string.details, (dialog, which) -> {
          log.user("Clicked Details button");
          mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(status_url)));
        });
      }

      // The dialog is kept in mDialog so that onDestroy dismisses it.
      mDialog = builder.create();
      mDialog.show();
    }
  }

  @Override
  public void onPause()
  {
    notifyUserNotPresent();
  }

  @Override
  public void onCreate(Bundle instanceState)
  {
    // The startup checks run in this order. The overlay permission is checked before battery
    // optimizations so that the two prompts are not shown together.
    maybeShowErrorDialog();

    // Check if we're running a captive portal test, and if so, kick it off
    checkCaptivePortal();

    // If a wifi sleep policy would get in the way of us winning at life, warn the user about it
    checkWifiSleepPolicy();

    // Missing overlay permission could ruin calling, check it first
    if (!checkOverlayPermission())
    {
      // Check battery optimizations as normal if no overlay permission popup shown.
      checkBatteryOptimization();
    }

    StartupTracker.checkBackgroundStability(mActivity);
  }

  void removeAccount()
  {
    // The mailbox "number" is the name of the platform account being removed.
    String accountName = accountInterface.getMailboxData()
                                                  .getAsString("number");
    log.w("Removing account ", accountName);
    AccountManager.get(mActivity)
                  .removeAccount(new Account(accountName,
                                             Constants.ACCOUNT_TYPE),
                                 null,
                                 null);

    // Unregister SIP and clear PPS data
    Intent intent = new Intent(mActivity, AppService.class);
    intent.setAction("com.cysadex.cp.Telkomsel_12501.call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
    mActivity.startService(intent);
  }

  /**
   * Create the alert dialog that asks the user whether he'd like to report the problem.
   */
  private void createCrashDetectedDialog()
  {
    AlertDialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.crash_detected_dialog_title)
                                                             .setMessage(R.string.crash_detected_dialog_message)
                                                             .setPositiveButton(R.string.global_Yes,
                                                                                (dialogInterface, which) -> {
                                                                                  log.d("There has been a critical error in the last ",
                                                                                      CRITICAL_ERROR_DIAGS_INTERVAL,
                                                                                        " milliseconds. Start ReportAProblemActivity.");
                                                                                  dialogInterface.dismiss();
                                                                                  Intent crashLauncherIntent = new Intent(
                                                                                      mActivity,
                                                                                      ReportAProblemActivity.class);
                                                                                  crashLauncherIntent.putExtra(
                                                                                      "extra.is_critical_error",
                                                                                      true);
                                                                                  mActivity.startActivity(
                                                                                      crashLauncherIntent);
                                                                                })
                                                             .setNegativeButton(R.string.global_No,
                                                                                (dialogInterface, which) -> dialogInterface.dismiss())
                                                             .create();
    // Touching outside does not dismiss the dialog, so the user has to choose Yes or No.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }

  public void logout()
  {
    // With OTP login, logging out needs an explicit confirmation. Otherwise it proceeds directly.
    if (brandingUtils.useOtpLogin())
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
      builder.setTitle(R.string.otp_logout_dialog_title);
      builder.setMessage(R.string.otp_logout_dialog_message);
      builder.setPositiveButton(R.string.global_Confirm,
        (dialog, whichButton) -> {
          log.user("Logout confirmed");
          continueLogout();
        });
      builder.setNegativeButton(R.string.global_Cancel,
        (dialog, whichButton) -> log.user("Logout cancelled"));

      AlertDialog dialog = builder.create();
      dialog.show();
    }
    else
    {
      continueLogout();
    }
  }

  private void continueLogout()
  {
    boolean readyToLogout = true;

    // Don't allow logout whilst we're the default app
    if (SmsAppUtils.isDefaultMessagingApp(mActivity))
    {
      readyToLogout = false;
      log.i("Currently the default SMS app, don't allow the user to logout unless they change it");
      Intent defaultIntent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
      defaultIntent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                             SmsAppUtils.getOtherDefaultSmsApp(mActivity));
      mActivity.startActivityForResult(defaultIntent, CANCEL_DEFAULT_SMS);
    }

    // Only actually logout if the user still wants to
    if (readyToLogout)
    {
      logoutImmediately();
    }
  }

  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent intent)
  {
    if (requestCode == CANCEL_DEFAULT_SMS)
    {
      // Re-trigger the logout, if they were successful
      if (resultCode == Activity.RESULT_OK &&
          !SmsAppUtils.isDefaultMessagingApp(mActivity))
      {
        logoutImmediately();
      }
    }
  }

  private void logoutImmediately()
  {
    // Logout is refused during an active call or a meeting. The user gets a dialog instead.
    if (PJSUA.isActiveCall())
    {
      log.user("Selected logout - but not allowed when call in progress");
      showDialog(R.string.logout_block_when_call_in_progress_title,
                 R.string.logout_block_when_call_in_progress_message);
    }
    else
    {
      // Without a binder there is no meeting interface to ask, so logout goes ahead.
      if (binder != null)
      {
        MeetingInterface meeting = binder.getMeetingInterface();
        if (meeting != null && meeting.isCurrentMeeting())
        {
          log.user("Selected logout - but not allowed when meeting in progress");
          showDialog(R.string.meeting_in_progress_logout_title,
                     R.string.meeting_in_progress_logout_message);
        }
        else
        {
          // No meeting is in progress.  Fall through.
          log.user("Selected logout ", accountInterface);
          if (accountInterface != null)
          {
            accountInterface.logoutAccount(mMailboxId,"User");
          }
        }
      }
      else
      {
        // We do not have a meeting interface.  Fall through.
        log.user("Selected logout ", accountInterface);
        if (accountInterface != null)
        {
          accountInterface.logoutAccount(mMailboxId,"User");
        }
      }
    }
  }
  /**
   * This overload stores its dialog in mDialog so that onDestroy can dismiss it. Any earlier
   * dialog stored there is replaced.
   */
  void showDialog(int titleStringId, int messageStringId)
  {
    mDialog = new AlertDialog.Builder(mActivity).setTitle(titleStringId)
        .setMessage(messageStringId)
        .setPositiveButton(R.string.global_OK,
                           (dialogInterface, which) -> {
                             log.user("Clicked OK on logout blocked dialog");
                           })
        .create();
    mDialog.show();
  }
}
