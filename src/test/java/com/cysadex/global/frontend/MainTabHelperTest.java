/*
 * Tests MainActivity for a user signed in as 6505550100 before each test. It covers service
 * actions on pause and resume, startup dialogs and the terms screen, the not-allowed dialog and
 * the logout paths. started() drains every service start recorded so far and returns their actions
 * without the prefix, so each call sees only starts since the previous call. dialog() and ok() act
 * on the latest alert dialog. The InCall shadow makes PJSUA report a silent active call for the
 * one test that needs it.
 */
package com.cysadex.global.frontend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.provider.Telephony;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.MeetingInterface;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.settings.frontend.ReportAProblemActivity;
import com.cysadex.stubs.pjsip.ShadowPJSUA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTabHelperTest {
    private static final String P = "com.cysadex.cp.Telkomsel_12501.";
    private final AppHost host = new AppHost();

    @Before
    public void signIn() {
        host.signedIn("6505550100");
    }

    private Activity start() throws Exception {
        return host.startActivity(new Intent(host.app, MainActivity.class));
    }

    private List<String> started() {
        List<String> actions = new ArrayList<>();
        // getNextStartedService removes each intent it returns, and null ends the loop, so the
        // queue is left empty.
        for (Intent i; (i = host.shadowApp.getNextStartedService()) != null; ) {
            // Service starts without an action are skipped.
            if (i.getAction() != null) {
                actions.add(i.getAction().replace(P, ""));
            }
        }
        return actions;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void resumeAndPauseTellAppServiceWhetherTheUserIsPresent() throws Exception {
        Constants.putBoolean(Constants.PREF_IM_ENABLED, true);
        Constants.putString(Constants.PREF_IM_ADDRESS, "ann@127.0.0.1");
        start();
        // Discards the starts made during launch.
        started();
        host.activities.get(0).pause();
        assertEquals("[call.action.USER_NOT_PRESENT]", started().toString());
        host.activities.get(0).resume();
        // Resume kicks registration first and then reports the user present.
        assertEquals("[call.action.KICK_REGISTER, android.intent.action.USER_PRESENT]", started().toString());

        Constants.putBoolean(Constants.PREF_CDAP_VOIP_ALLOWED, false);
        Constants.putBoolean(Constants.PREF_IM_SIGNED_OUT, true);
        host.activities.get(0).pause().resume();
        // With VoIP disallowed and IM signed out, neither pause nor resume starts the service.
        assertEquals("[]", started().toString());
    }

    @Test
    public void startupShowsTheErrorAndCrashDialogsAndTheEula() throws Exception {
        Activity main = host.startActivity(new Intent(host.app, MainActivity.class)
                .putExtra("error_message_id", R.string.connecting));
        // The error_message_id extra is shown as a dialog message.
        assertEquals(host.app.getString(R.string.connecting), shadowOf(dialog()).getMessage());

        // A recent critical error time makes resume show a dialog; its OK opens Report a Problem
        // flagged as critical.
        Constants.putLong(P + "LastCriticalErrorTime", System.currentTimeMillis());
        host.activities.get(0).pause().resume();
        ok();
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportAProblemActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getBooleanExtra("extra.is_critical_error", false));

        // With the EULA unaccepted, resume sends the user to terms with the contacts tab and
        // mailbox id, and MainActivity finishes.
        Constants.putBoolean(P + "PrefsEULA", false);
        host.activities.get(0).pause().resume();
        Intent terms = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(TabEnum.CONTACTS, terms.getSerializableExtra(P + "TabId"));
        assertEquals(MailboxId.get(), terms.getLongExtra(P + "MailboxId", 0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void notAllowedDialogs() throws Exception {
        Constants.putString(P + "ErrorMessage", "Your account is suspended");
        start();
        assertEquals("Your account is suspended", shadowOf(dialog()).getMessage());

        // An account allowing nothing has no tabs.
        Constants.remove(P + "ErrorMessage");
        // A logged-out mailbox with no VoIP and no meeting leaves no tabs, so the default
        // not-allowed message shows, and OK finishes the activity.
        host.account().setCurrentMailbox(MailboxId.LOGGED_OUT);
        Constants.putBoolean(Constants.PREF_CDAP_VOIP_ALLOWED, false);
        Constants.putBoolean(P + "MeetingAllowed", false);
        Activity main = start();
        assertEquals(host.app.getString(R.string.app_not_allowed_default), shadowOf(dialog()).getMessage());
        ok();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutAsksWithOtpAndWaitsForTheDefaultSmsAppAndAMeeting() throws Exception {
        // Menu item 1 logs out; without OTP login it does so at once.
        shadowOf(start()).clickMenuItem(1);
        assertEquals(MailboxId.LOGGED_OUT, MailboxId.get());

        signIn();
        Constants.putBoolean(P + "UseOtpLogin", true);
        // With OTP login a confirmation dialog comes first, and the user stays signed in until OK.
        shadowOf(start()).clickMenuItem(1);
        assertTrue(MailboxId.loggedIn());
        ok();
        assertEquals(MailboxId.LOGGED_OUT, MailboxId.get());

        signIn();
        Constants.putBoolean(P + "UseOtpLogin", false);
        ShadowSms.setDefaultSmsPackage(host.app.getPackageName());
        Activity main = start();
        // While the app is the default SMS app, logout first asks to change the default; the user
        // is signed out only after a successful result once another package is the default.
        shadowOf(main).clickMenuItem(1);
        Intent change = shadowOf(main).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
        assertTrue(MailboxId.loggedIn());
        ShadowSms.setDefaultSmsPackage("com.android.messaging");
        shadowOf(main).receiveResult(change, Activity.RESULT_OK, null);
        assertEquals(MailboxId.LOGGED_OUT, MailboxId.get());

        signIn();
        AccountManagementInterface account = host.account();
        // Binder returned when AppService is bound; it reports a meeting in progress, so logout
        // shows the meeting warning and keeps the user signed in.
        class InMeeting extends Binder implements LocalBinderInterface, MeetingInterface {
            public AccountManagementInterface getAccountInterface() { return account; }
            public MeetingInterface getMeetingInterface() { return this; }
            public boolean isInMeeting() { return true; }
            public boolean isInMeeting(String id) { return true; }
            public boolean isCurrentMeeting() { return true; }
        }
        host.shadowApp.setComponentNameAndServiceForBindService(new ComponentName(host.app, AppService.class), new InMeeting());
        shadowOf(start()).clickMenuItem(1);
        assertEquals(host.app.getString(R.string.meeting_in_progress_logout_title), shadowOf(dialog()).getTitle());
        assertTrue(MailboxId.loggedIn());
    }

    /**
     * Shadow that makes PJSUA report a silent active call, so logout is refused.
     */
    @Implements(PJSUA.class)
    public static class InCall extends ShadowPJSUA {
        @Implementation
        protected static boolean isActiveCallSilent() {
            return true;
        }
    }

    @Test
    @Config(shadows = InCall.class)
    public void logoutIsRefusedDuringACall() throws Exception {
        shadowOf(start()).clickMenuItem(1);
        assertEquals(host.app.getString(R.string.logout_block_when_call_in_progress_title),
                shadowOf(dialog()).getTitle());
        assertTrue(MailboxId.loggedIn());
    }
}
