/*
 * Drives the IM engine end to end against a running XMPP server. The app signs in as alice through
 * the chat tab, while Smack connections made by peer() act as other users or other sessions of
 * alice and observe what the app does. AppHost.chatSteps feeds pipe-separated actions to the
 * engine and returns the lines it records, such as "chat <- ACTION" and "result ACTION OUTCOME
 * [room]". chatSignIn types an address:password pair into the tab. The tests also check the
 * keep-alive alarm through ShadowAlarmManager, and the unread count through its preference and
 * broadcast. tearDown logs out and disconnects every peer.
 */
package com.cysadex.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.im.frontend.IMCurrentChatsFragment;
import com.cysadex.pjsip.PPSData;
import com.cysadex.pps.SipStore;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Needs the chat server that .ci/run starts (AppHost.CHAT_SERVER). */
@RunWith(RobolectricTestRunner.class)
public class ChatEngineTest {
    /**
     * A fresh AppHost for each test, since JUnit builds a new test instance per test method.
     */
    private final AppHost host = new AppHost();
    /**
     * Every connection that peer() opens is collected here so that tearDown can disconnect all of
     * them.
     */
    private final List<XMPPTCPConnection> peers = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // Logs the app out before dropping the peers, so the next test starts with the engine
        // signed out and its alarm cleared.
        host.chatSteps("LOGOUT");
        peers.forEach(XMPPTCPConnection::disconnect);
    }

    @Test
    public void chatEngineSignsInSendsReceivesAndKeepsAlive() throws Exception {
        host.chatTab();
        XMPPTCPConnection bob = peer("bob");
        // Smack calls listeners on its own threads, so the records they make go into thread-safe
        // lists that the test thread reads.
        List<String> bobGot = new CopyOnWriteArrayList<>();
        // Records each message bob gets as "<from> <body>", which is the form the await below
        // matches.
        ChatManager.getInstanceFor(bob).addIncomingListener((from, message, chat) -> bobGot.add(from + " " + message.getBody()));
        List<String> invitedTo = new CopyOnWriteArrayList<>();
        // Records the room address of every group-chat invitation that bob receives.
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(
                (c, room, inviter, reason, password, message, invite) -> invitedTo.add(room.getRoom().toString()));
        // A one-element array so the anonymous receiver can count the unread-count broadcasts that
        // the test later checks.
        int[] badgeTold = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badgeTold[0]++;
            }
        }, new IntentFilter("com.cysadex.cp.Telkomsel_12501.NumIMNotificationsChanged"));

        // The chat tab's sign-in sends LOGIN, which asks for COMPLETE_LOGIN, which signs in and sets the keep-alive alarm (600 s without PPS data)
        String login = String.join("\n", host.chatSignIn("alice@localhost:alice-secret"));
        // The joined log doubles as the assertion message, so a failure shows which actions were
        // actually sent.
        assertTrue(login, login.contains("im.action.LOGIN") && login.contains("im.action.COMPLETE_LOGIN"));
        // Waits, then sends ACK_CHATS, before the message checks below start counting unread
        // messages.
        host.chatSteps("wait=300|ACK_CHATS");
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // The clock may move on a little meanwhile
        assertEquals(600_000, alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);

        // A message to bob arrives there, told once; bob's answer is stored unread and the badge told
        assertEquals(List.of("chat <- SEND_MESSAGE;remote jids=[bob@localhost];text=hello bob",
                             "result SEND_MESSAGE SUCCESS"),
                     host.chatSteps("SEND_MESSAGE;remote jids=[bob@localhost];text=hello bob"));
        // await idles the host until the condition holds and fails the test if it never does.
        await(() -> bobGot.contains("alice@localhost hello bob"));
        ChatManager.getInstanceFor(bob).chatWith(JidCreate.entityBareFrom("alice@localhost")).send("hi alice");
        // bob's single answer must raise the stored unread count to exactly 1, and the badge
        // broadcast must have come more than once by then.
        await(() -> Constants.getInt("com.cysadex.cp.Telkomsel_12501.NumIMNotifications", 0) == 1 && badgeTold[0] > 1);
        host.chatSteps("ACK_CHATS");
        assertEquals(0, Constants.getInt("com.cysadex.cp.Telkomsel_12501.NumIMNotifications", -1));

        // Group chat: each step reports its result and the room
        List<String> group = host.chatSteps("CREATE_GROUP_CHAT;subject=Plans|INVITE_GROUP_CHAT_PARTICIPANTS;conversation id=$conversation;"
                + "remote jids=[bob@localhost]|SET_GROUP_CHAT_SUBJECT;conversation id=$conversation;subject=New plans"
                + "|LEAVE_GROUP_CHAT;conversation id=$conversation");
        String room = group.get(1).substring(group.get(1).lastIndexOf(' ') + 1);
        assertTrue(group.get(1), group.get(1).matches("result CREATE_GROUP_CHAT SUCCESS chat-.*@conference\\.localhost"));
        // Each later step must report the same room, which shows that $conversation resolved to
        // the room just created.
        for (String action : new String[] {"INVITE_GROUP_CHAT_PARTICIPANTS", "SET_GROUP_CHAT_SUBJECT", "LEAVE_GROUP_CHAT"}) {
            assertTrue(group.toString(), group.contains("result " + action + " SUCCESS " + room));
        }
        await(() -> invitedTo.contains(room));

        // The roster on the server, as another of alice's sessions sees it
        Roster roster = Roster.getInstanceFor(peer("alice"));
        host.chatSteps("ADD_TO_ROSTER;remote jid=bob@localhost;nickname=Bob");
        // Reloads after each roster step so that the check reads the server's current entries.
        roster.reloadAndWait();
        assertTrue(roster.getEntries().toString(), roster.getEntry(JidCreate.bareFrom("bob@localhost")) != null);
        host.chatSteps("REMOVE_FROM_ROSTER;remote jid=bob@localhost");
        roster.reloadAndWait();
        assertEquals(null, roster.getEntry(JidCreate.bareFrom("bob@localhost")));

        // The keep-alive alarm reaches AppService as WAKE, which pings and sets the next alarm
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.follow();
        assertTrue(ShadowLog.getLogsForTag("XmppImProcessor").stream().anyMatch(l -> l.msg.equals("Keep-alive ping answered")));
        // Exactly one alarm remains afterwards, so the fired alarm was replaced rather than joined
        // by a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // LOGOUT signs out, clears the alarm and drops the processor: later actions are ignored until LOGIN
        host.chatSteps("LOGOUT|SEND_MESSAGE;remote jids=[bob@localhost];text=after logout|wait=500");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(bobGot.toString(), bobGot.contains("alice@localhost after logout"));
    }

    @Test
    public void chatTabSignsInAndShowsTheAnswer() throws Exception {
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        FragmentActivity main = (FragmentActivity) host.chatTab();
        TextView message = main.findViewById(R.id.im_sign_in_message);
        // An empty address is refused on the screen, and nothing is stored
        host.chatSignIn(" :alice-secret");
        assertEquals(main.getString(R.string.chat_address_required), message.getText().toString());
        assertNull(Constants.getString(Constants.PREF_IM_PASSWORD));

        // A wrong password: ERROR_BAD_CREDENTIALS shows, and as the IM system allows sign-out, the logout
        host.chatSignIn("alice@localhost:wrong");
        // With a wrong password the screen shows the bad-credentials text, and the stored
        // signed-out flag becomes true.
        assertEquals(main.getString(R.string.chat_error_bad_credentials), message.getText().toString());
        assertTrue(Constants.getBoolean(Constants.PREF_IM_SIGNED_OUT, false));

        // An unreachable server shows, and the login is retried later
        Constants.putString(XmppImProcessor.PREF_XMPP_SERVER, "127.0.0.1:1");
        host.chatSignIn("alice@localhost:alice-secret");
        assertEquals(main.getString(R.string.chat_error_unable_to_contact_server), message.getText().toString());
        // The retry is scheduled as a COMPLETE_LOGIN alarm, not as a new LOGIN.
        assertEquals("com.cysadex.cp.Telkomsel_12501.im.action.COMPLETE_LOGIN",
                     shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        // Signed in, the tab shows the current chats
        Constants.putString(XmppImProcessor.PREF_XMPP_SERVER, AppHost.CHAT_SERVER);
        host.chatSignIn("alice@localhost:alice-secret");
        assertEquals(IMCurrentChatsFragment.class,
                     main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getClass());
    }

    @Test
    public void resultsReachTheReceiverOnce() throws Exception {
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // With PPS data the keep-alive alarm comes 60 s before the registration timeout
        PPSData pps = new PPSData();
        // 300 s minus the 60 s lead gives an alarm 240 s ahead, which the last assertion checks as
        // 240 000 ms within 1000 ms.
        pps.registerTimeout = 300;
        KoinJavaComponent.get(SipStore.class).setPPSData(pps);
        // RESEND_MESSAGE and RESPOND_VIA_MESSAGE tell the receiver once, with the real outcome
        host.chatTab();
        host.chatSignIn("alice@localhost:alice-secret");
        // The first step asks to resend message id 999 in bob's conversation. The second responds
        // to an SMS address, which must go out through SmsManager to 12345.
        List<String> lines = host.chatSteps("RESEND_MESSAGE;conversation id=bob@localhost;message id=999"
                + "|android.intent.action.RESPOND_VIA_MESSAGE;data=smsto:12345;text=on my way");
        // Keeps only the result lines, so the equality check proves that each action reported
        // exactly once.
        lines.removeIf(line -> !line.startsWith("result"));
        // The resend reports ERROR_REQUEST_REFUSED together with its conversation id, while the
        // SMS reply reports SUCCESS.
        assertEquals(List.of("result RESEND_MESSAGE ERROR_REQUEST_REFUSED bob@localhost", "result RESPOND_VIA_MESSAGE SUCCESS"), lines);
        assertEquals("12345", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> Math.abs(a.triggerAtTime - SystemClock.elapsedRealtime() - 240_000) < 1000));
    }

    /**
     * Opens a Smack session as the given user on the local server at port 15222, without TLS. The
     * password is the user name plus "-secret", the same scheme as "alice-secret" used for the
     * app.
     */
    private XMPPTCPConnection peer(String user) throws Exception {
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, user + "-secret").setXmppDomain("localhost")
                .setHostAddressByNameOrIp("127.0.0.1").setPort(15222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // The connection is added to peers only after login, so a failed connection is never
        // passed to tearDown.
        peer.connect().login();
        peers.add(peer);
        return peer;
    }

    /**
     * idleUntil may return without the condition holding, so it is checked again here to turn a
     * timeout into a failed test.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        host.idleUntil(condition);
        assertTrue(condition.getAsBoolean());
    }
}
