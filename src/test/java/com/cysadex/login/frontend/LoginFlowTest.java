/*
 * Follows sign-in from the launcher through the terms screen and the sign-in screen to the main
 * screen. A CommPortalServer holding one account is started before each test and closed after it,
 * with the app's CommPortal URL pointed at it. launchAndTap fires the launch intent, clicks
 * buttons by their label and follows each activity they start. host.signIn submits a number and
 * password on the current screen. The HostAccountManager shadow lets the tests count the Android
 * accounts that a sign-in adds. The tests check stored preferences, the account's mailbox data and
 * the extras the main screen receives.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.webkit.WebView;
import android.widget.TextView;

import com.cysadex.AppHost;
import com.cysadex.HostAccountManager;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.ServiceIndication;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;
import com.cysadex.stubs.server.CommPortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class LoginFlowTest {
    /**
     * Must match the account that startCommPortal adds to the server.
     */
    private static final String NUMBER = "5551234";
    private static final String PASSWORD = "secret";

    private final AppHost host = new AppHost();
    private CommPortalServer commPortal;

    @Before
    public void startCommPortal() throws Exception {
        commPortal = new CommPortalServer(0);
        commPortal.addAccount(NUMBER, PASSWORD, "Alice");
        // The app reaches the server through this stored URL. Tests overwrite it to make sign-in
        // fail, then restore it.
        Constants.putString(ServiceIndication.PREF_COMMPORTAL_URL, commPortal.url());
    }

    @After
    public void stopCommPortal() {
        commPortal.close();
    }

    /** Opens the app from the launcher and taps the buttons in turn, following what each starts. */
    private Activity launchAndTap(String... buttons) throws Exception {
        // Uses the package's launch intent, as the launcher would, then follows to the first
        // screen.
        host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
        host.follow();
        for (String button : buttons) {
            // click() reports whether a button with that label was found, and the label becomes
            // the failure message.
            assertTrue(button, host.click(button));
            host.follow();
        }
        return host.top();
    }

    private String message(Activity screen) {
        return ((TextView) screen.findViewById(R.id.sign_in_message)).getText().toString();
    }

    @Test
    public void newUserAcceptsTermsSignsInAndReachesTheMainScreen() throws Exception {
        assertEquals(SignInActivity.class, launchAndTap("Sign in", "Accept").getClass());

        Activity signIn = host.top();
        // Nothing answers at loopback port 1, so sign-in fails with the generic message rather
        // than the wrong-password one.
        Constants.putString(ServiceIndication.PREF_COMMPORTAL_URL, "http://127.0.0.1:1");
        host.signIn(NUMBER, PASSWORD);
        assertEquals(signIn.getString(R.string.login_sign_in_failed), message(signIn));
        Constants.putString(ServiceIndication.PREF_COMMPORTAL_URL, commPortal.url());
        host.signIn(NUMBER, "wrong");
        assertEquals(signIn.getString(R.string.login_wrong_password), message(signIn));
        // Neither failed attempt may leave a current mailbox or an Android account behind.
        assertNull(host.account().getCurrentMailbox());
        assertEquals(0, AccountManager.get(host.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);

        host.signIn(NUMBER, PASSWORD);
        host.follow();
        ContentValues mailbox = host.account().getCurrentMailbox();
        assertEquals(NUMBER, mailbox.getAsString("number"));
        assertEquals("Alice", host.account().getDisplayName());
        Activity main = host.top();
        // The main screen is whichever class getMainUIClass picks, and it receives the new
        // mailbox's _id as its MailboxId extra.
        assertEquals(PrimaryUIManager.getMainUIClass(), main.getClass());
        assertEquals(mailbox.getAsLong("_id").longValue(),
                main.getIntent().getLongExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", -1));
        // A successful sign-in stores the number as the SIP username and adds exactly one account
        // of the app's type.
        assertEquals(NUMBER, KoinJavaComponent.get(SipStore.class).getCPUsername());
        assertEquals(1, AccountManager.get(host.app).getAccountsByType(Constants.ACCOUNT_TYPE).length);
    }

    @Test
    public void termsScreenShowsTheAppThenTheCarrierEulaAndStoresEachDecision() throws Exception {
        // Branding that asks for the carrier EULA, as CDAP branding stores it.
        Constants.putInt(Constants.PREF_CARRIER_EULA_REVISION, 1);
        File carrierEula = new File(host.app.getFilesDir(), "cdap-eula.html");
        Files.writeString(carrierEula.toPath(), "<p>Carrier terms</p>");

        Activity terms = launchAndTap("Sign in");
        // The first page shown is the app's own EULA from the assets.
        assertEquals("file:///android_asset/eula.html",
                shadowOf((WebView) terms.findViewById(R.id.eulaWebView)).getLastLoadedUrl());
        host.click("Decline");
        assertTrue(terms.isFinishing());
        assertTrue(Constants.contains(Constants.PREF_AGREED_EULA));
        // Declining stores an explicit false: the key exists, and reading it with a default of
        // true still gives false.
        assertFalse(Constants.getBoolean(Constants.PREF_AGREED_EULA, true));

        terms = launchAndTap("Sign in", "Accept");
        assertTrue(Constants.getBoolean(Constants.PREF_AGREED_EULA, false));
        // After the app EULA is accepted, a terms screen opens again, this time with the carrier
        // EULA flag and the carrier file loaded.
        assertEquals("file://" + carrierEula.getAbsolutePath(),
                shadowOf((WebView) host.top().findViewById(R.id.eulaWebView)).getLastLoadedUrl());
        assertTrue(host.top().getIntent().getBooleanExtra(TermsActivity.EXTRA_SHOW_CARRIER_EULA, false));

        host.click("Accept");
        host.follow();
        assertEquals(SignInActivity.class, host.top().getClass());
        assertTrue(Constants.getBoolean(Constants.PREF_AGREED_CARRIER_EULA, false));

        // Leaving the sign-in screen (back finishes it) cancels the login, which takes the carrier terms back.
        host.top().finish();
        host.idle();
        assertFalse(Constants.getBoolean(Constants.PREF_AGREED_CARRIER_EULA, true));
    }

    @Test
    public void returningUserGoesStraightToTheMainScreenUnlessAPasswordIsPending() throws Exception {
        // With the app EULA already agreed, the Sign in button leads straight to the sign-in
        // screen.
        Constants.putBoolean(Constants.PREF_AGREED_EULA, true);
        launchAndTap("Sign in");
        host.signIn(NUMBER, PASSWORD);
        host.follow();
        long mailboxId = host.account().getCurrentMailbox().getAsLong("_id");
        // The SIP provisioning the engine stores once it has it.
        KoinJavaComponent.get(SipStore.class).setPPSData(new PPSData());

        // With no buttons to tap, a returning user's launch ends on the main UI.
        assertEquals(PrimaryUIManager.getMainUIClass(), launchAndTap().getClass());

        // A pending password request for the mailbox makes the launch show sign-in again, with the
        // number filled in.
        PasswordIntent.get().send(host.app, mailboxId, NUMBER, false);
        Activity signIn = launchAndTap("Sign in");
        assertEquals(NUMBER, ((TextView) signIn.findViewById(R.id.sign_in_number)).getText().toString());
        host.signIn(NUMBER, PASSWORD);
        host.follow();
        assertEquals(PrimaryUIManager.getMainUIClass(), host.top().getClass());
        // Signing in again keeps the same mailbox and its data, and clears the pending password
        // request.
        assertEquals(mailboxId, host.account().getCurrentMailbox().getAsLong("_id").longValue());
        assertNull(PasswordIntent.get().triggered(mailboxId));
        assertNotNull(host.account().getMailboxData(mailboxId));
    }
}
