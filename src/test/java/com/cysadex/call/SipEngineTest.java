/*
 * Robolectric tests of the SIP calling engine. Each test gets a fresh AppHost, a local PPS server
 * holding a SIP config for +6281, and a receiver that records call-state and missed-call
 * broadcasts. The tests drive the engine with AppHost.then steps and service intents, while
 * ShadowPJSUA scripts register and answer statuses and remote events. They then check PJSUA call
 * state, scheduled REGISTER alarms, notifications, toasts and started activities. close stops the
 * server and resets ShadowPJSUA so nothing carries into the next test.
 */
package com.cysadex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pps.PPSManager;
import com.cysadex.pps.SipStore;
import com.cysadex.stubs.pjsip.ShadowPJSUA;
import com.cysadex.stubs.server.PpsServer;
import com.cysadex.vm.frontend.CaptivePortalCheck;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SipEngineTest {
    /**
     * A then step starting MakeCallActivity with the phone number extra; callers append more
     * extras after a comma or more steps after a |.
     */
    private static final String CALL = "com.cysadex.call.frontend.MakeCallActivity,android.intent.extra.PHONE_NUMBER=+6221555";

    /**
     * JUnit makes a new instance per test method, so host and heard start empty in every test.
     */
    private final AppHost host = new AppHost();
    private final List<String> heard = new ArrayList<>();
    private PpsServer pps;

    @Before
    public void provision() throws Exception {
        // Port 0 lets the server take a free port; its URL becomes the app's PPS address.
        pps = new PpsServer(0);
        // Keyed by +6281, the number signIn sends. registrationResults relies on the
        // registerTimeout of 600 s when the registrar gives no expiry, where it yields a 510 s
        // alarm.
        pps.putConfig("+6281", "{\"domain\":\"127.0.0.1\",\"registerTimeout\":600,\"sendDeclineOnCallRejection\":true}");
        Constants.putString(PPSManager.PREF_PPS_URL, pps.url());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the action's text after its last dot and LAST_STATUS, with 0 when
                // absent: a CALL_STATE broadcast with status 603 is heard as CALL_STATE 603.
                heard.add(intent.getAction().replaceAll(".*\\.", "") + " "
                        + intent.getIntExtra("com.cysadex.cp.Telkomsel_12501.pjsip.LAST_STATUS", 0));
            }
        };
        IntentFilter filter = new IntentFilter("com.cysadex.cp.Telkomsel_12501.pjsip.action.CALL_STATE");
        filter.addAction("com.cysadex.cp.Telkomsel_12501.NumMissedCallsChanged");
        // Registered with LocalBroadcastManager, so only broadcasts sent through it are heard.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void close() {
        pps.close();
        // The ShadowPJSUA settings are made through static calls and would otherwise reach the
        // next test.
        ShadowPJSUA.reset();
    }

    private void signIn() throws Exception {
        host.then(".call.action.LOGGED_IN,auth_user_name=+6281");
    }

    /** Trigger times, relative to now and to the nearest 250 ms (the clock may move on meanwhile), of the REGISTER alarms. */
    private List<Long> registerAlarms() {
        List<Long> times = new ArrayList<>();
        // Alarms are read in the shadow alarm manager's order, and only those whose intent action
        // ends in REGISTER count.
        for (ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("REGISTER")) {
                // For example, a trigger 3_510_120 ms ahead is 14040.48 quarter seconds, which
                // rounds to 14040, giving 3_510_000.
                times.add(Math.round((alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 250.0) * 250);
            }
        }
        return times;
    }

    @Test
    public void signInRegistersAndCallsGoThroughPjsua() throws Exception {
        signIn();
        // Two REGISTER alarms half a second apart; 3_510_000 ms is 90 s short of an hour, the same
        // margin as 600 s giving 510 s in the timer test.
        assertEquals(List.of(3_510_000L, 3_510_500L), registerAlarms());

        // Places call 0, then holds it and mutes it, as three steps.
        host.then(CALL + "|.call.action.CALL_HOLD,.pjsip.CALL_ID=0,.pjsip.CALL_HOLD=true|.call.action.MUTE,.pjsip.CALL_ID=0");
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        assertEquals(5, pjsua.getCallState(0));
        assertTrue(pjsua.isHeld(0) && pjsua.isMute(0));
        // With no network, no REGISTER is scheduled; wifi brings the same pair back.
        host.then("network=none");
        assertEquals(List.of(), registerAlarms());
        host.then("network=wifi|.call.action.HANGUP,.pjsip.CALL_ID=0");
        assertEquals(List.of(3_510_000L, 3_510_500L), registerAlarms());
        assertEquals(6, pjsua.getCallState(0));

        // An answer naming no call answers nothing; the ringing call waits for its own.
        host.then("incoming=sip:+6221777@127.0.0.1|.call.action.ANSWER_CALL");
        assertEquals(3, pjsua.getCallState(0));
        host.then(".call.action.ANSWER_CALL,EXTRA_ANSWER_CALL_ID=0");
        assertEquals(5, pjsua.getCallState(0));
        // Call 0 is hung up and a new incoming call is rejected. One more incoming call is then
        // ended by the far side before it is answered, with idle letting each event reach the
        // engine.
        host.then(".call.action.HANGUP,.pjsip.CALL_ID=0|incoming=sip:+6221888@127.0.0.1|.call.action.REJECT,.pjsip.CALL_ID=0");
        ShadowPJSUA.incomingCall("sip:+6221999@127.0.0.1");
        host.idle();
        ShadowPJSUA.remoteHangup(0);
        host.idle();
        // The rejection is heard with status 603, and the missed-call counter's change is also
        // broadcast.
        assertTrue(heard.contains("CALL_STATE 603") && heard.contains("NumMissedCallsChanged 0"));
        // After these calls, the stored missed-call count is 1.
        assertEquals(1, Constants.getInt("com.cysadex.cp.Telkomsel_12501.NumMissedCalls", 0));

        // A call refused before it is answered never connected.
        ShadowPJSUA.setAnswerStatus(486);
        host.then(CALL);
        assertTrue(heard.contains("CALL_STATE 486"));
        // A call refused with 486 reports a connect time of -1.
        assertEquals(-1, pjsua.getCallConnectTime(0));

        // Clearing the PPS data also drops the stored CP user name and the PJSUA instance.
        host.then(".call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
        assertNull(KoinJavaComponent.get(SipStore.class).getCPUsername());
        assertNull(PJSUA.getInstanceOrNull());
    }

    @Test
    public void registrationResults() throws Exception {
        // Every REGISTER is refused with 401 from here on.
        ShadowPJSUA.setRegisterStatus(401);
        signIn();
        // Refused twice (at once, then retried at once), the next try backs off 30 +/- 10 s.
        long retry = Collections.min(registerAlarms());
        assertTrue(retry >= 20_000 && retry <= 40_000);
        // The refusals also post the PASSWORD notification.
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(NotificationID.PASSWORD.ordinal()) != null);

        // No expiry from the registrar: the PPS register timeout is used.
        host.then(".pjsip.action.REG_STATE,.pjsip.REG_STATE=200");
        // The 600 s from provision's config, renewed 90 s early.
        assertEquals(List.of(510_000L, 510_500L), registerAlarms());

        // Registered though the user no longer wants to be: unregister, nothing scheduled.
        KoinJavaComponent.get(SipStore.class).setRegister(false);
        host.then(".pjsip.action.REG_STATE,.pjsip.REG_STATE=200");
        assertEquals(List.of(), registerAlarms());
    }

    @Test
    public void registrationTimerSchedulesAndBacksOff() {
        // Drives the timer directly, with an EngineContext over the host's service, so no sign-in
        // is needed.
        RegistrationTimer timer = new RegistrationTimer(new EngineContext(host.service()));
        // A 600 s lifetime after success is renewed after 510 s, with a second alarm half a second
        // later.
        timer.scheduleNext(600, true);
        assertEquals(List.of(510_000L, 510_500L), registerAlarms());
        // A lifetime within the early offset is renewed half way through.
        timer.scheduleNext(60, true);
        assertEquals(List.of(30_000L, 30_500L), registerAlarms());

        // The first failure schedules no alarm; it starts the service at once, tagged Immediate
        // retry in registration_log.
        timer.scheduleNext(600, false);
        assertEquals("Immediate retry", host.shadowApp.getNextStartedService().getStringExtra("registration_log"));
        // Failure n is retried after min(30 s × (n − 1), 300 s), give or take 10 s. So failure 2
        // waits 30 s, failure 5 waits 120 s, and failures 11 and 12 are capped at 300 s.
        for (int failure = 2; failure <= 12; failure++) {
            timer.scheduleNext(600, false);
            long backoff = Math.min(30_000L * (failure - 1), 300_000L);
            // The earliest REGISTER alarm is taken as the retry.
            long next = Collections.min(registerAlarms());
            assertTrue(failure + ": " + next, next >= backoff - 10_000 && next <= backoff + 10_000);
        }
        // After a reset, the next failure counts as the first again and retries at once.
        timer.resetFailureCount();
        timer.scheduleNext(600, false);
        assertEquals("Immediate retry", host.shadowApp.getNextStartedService().getStringExtra("registration_log"));
    }

    @Test
    public void makeCallIsRefusedWhenNotRegisteredOrOffline() throws Exception {
        // With 503 the registration never succeeds, so the engine is not active when the call is
        // asked for.
        ShadowPJSUA.setRegisterStatus(503);
        signIn();
        List<Integer> results = new ArrayList<>();
        // Results are posted to the main looper and collected in order.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };
        Intent call = new Intent(host.app, com.cysadex.engine.AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.call.action.CALL")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "+6221555").putExtra("result_receiver", receiver);
        host.startService(call);
        // Not registered, the call is refused with the not-active toast.
        assertEquals(host.app.getString(R.string.error_toast_preamble_call) + " "
                + host.app.getString(R.string.toast_not_active), ShadowToast.getTextOfLatestToast());

        host.then("network=none");
        host.startService(call);
        // Both refusals report result code 1 to the receiver.
        assertEquals(List.of(1, 1), results);
        // Offline, the toast names a network error instead.
        assertEquals(host.app.getString(R.string.error_toast_preamble_call) + " "
                + host.app.getString(R.string.ERROR_NETWORK_ERROR), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captivePortalNotificationOpensTheMainScreenToCheckAgain() throws Exception {
        // A one-element array lets the handler lambda read an answer the test changes later.
        int[] probeAnswer = {302};
        // Listens on a free loopback port, and the context / answers every path with probeAnswer
        // and no body.
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            exchange.sendResponseHeaders(probeAnswer[0], -1);
            exchange.close();
        });
        probe.start();
        Constants.putString(CaptivePortalCheck.PREF_PROBE_URL, "http://127.0.0.1:" + probe.getAddress().getPort() + "/generate_204");
        // Signed in as +6281 with registration failing on wifi, which brings up the captive portal
        // notification.
        host.signedIn("+6281");
        ShadowPJSUA.setRegisterStatus(503);
        host.then("network=wifi");
        signIn();
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getNotification(NotificationID.CAPTIVE_PORTAL.ordinal()) != null);

        // Still behind the portal: the main screen says it is connecting, then that the portal needs a sign-in
        String text = host.app.getString(R.string.engine_captive_portal);
        // Opens the notification by its text, then waits before the toasts are checked.
        host.then("notification=" + text + "|wait=1000");
        assertTrue(ShadowToast.showedToast(host.app.getString(R.string.connecting))
                && ShadowToast.showedToast(host.app.getString(R.string.captive_portal_still_in_portal)));

        // Through the portal: registration is kicked, succeeds and takes the notification away
        probeAnswer[0] = 204;
        ShadowPJSUA.setRegisterStatus(200);
        // The step lines are kept to find KICK_REGISTER among them.
        List<String> lines = host.then("notification=" + text + "|wait=1000");
        probe.stop(0);
        assertTrue(lines.toString(), ShadowToast.showedToast(host.app.getString(R.string.captive_portal_passed))
                && String.join("\n", lines).contains("KICK_REGISTER"));
        assertNull(shadowOf(notifications).getNotification(NotificationID.CAPTIVE_PORTAL.ordinal()));
    }

    @Test
    public void nativeDialerCallsAreTakenOverOnWifi() throws Exception {
        Constants.putBoolean(Constants.PREF_VOWIFI, true);
        signIn();
        host.then("network=wifi");
        String[] number = {"not sent"};
        // An ordered NEW_OUTGOING_CALL with +6221555 as the initial result data. The final
        // receiver reads the result data after every other receiver has run.
        host.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                number[0] = getResultData();
            }
        }, null, 0, "+6221555", null);
        host.idle();
        // Null result data means the app's receiver cleared the number, so the native call does
        // not go ahead.
        assertNull(number[0]);
        Intent call = host.shadowApp.getNextStartedActivity();
        assertEquals("+6221555 VOIP", call.getStringExtra(Intent.EXTRA_PHONE_NUMBER) + " " + call.getSerializableExtra("outgoing_call_type"));
    }

    @Test
    public void nativeCallsGoToTheChosenDialer() throws Exception {
        // Three dialer packages are installed and a MOBILE call is asked for, which brings up a
        // chooser.
        host.then("dialer=com.cysadex.other|dialer=com.android.dialer|dialer=org.phone|" + CALL
                + ",outgoing_call_type=com.cysadex.call.OutgoingType.MOBILE");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, dialog.getItems().length);
        // The chooser lists two entries; org.phone is clicked in whichever position it has.
        dialog.clickOnItem(dialog.getItems()[0].toString().startsWith("org.phone") ? 0 : 1);
        Intent chosen = host.shadowApp.getNextStartedActivity();
        assertEquals("org.phone tel:+6221555", chosen.getComponent().getPackageName() + " " + chosen.getDataString());

        // With a gateway number, the call carries it as a tel: gateway URI and names the app's
        // package as the gateway provider.
        NativeTelephonyUtils.INSTANCE.makeNativeCall(host.app, "+6221555", "+6299");
        chosen = host.shadowApp.getNextStartedActivity();
        assertEquals("tel:+6299", chosen.getStringExtra(NativeTelephonyUtils.GATEWAY_URI));
        assertEquals("com.cysadex.cp.Telkomsel_12501", chosen.getStringExtra(NativeTelephonyUtils.GATEWAY_PROVIDER_PACKAGE));

        // The network log string describes the active connection, and reads " No active network"
        // once the network is gone.
        assertTrue(NativeTelephonyUtils.getActiveNetworkLogString(host.app).contains("connected:true state:CONNECTED"));
        host.then("network=none");
        assertEquals(" No active network", NativeTelephonyUtils.getActiveNetworkLogString(host.app));
    }
}
