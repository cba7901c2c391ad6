/*
 * Exercises the meeting engine through AppService. request() builds a meeting action intent whose
 * ResultReceiver records each Result name in results, and a receiver registered in setUp records
 * every MEETING_STATE_CHANGE state. processor() reaches the service's EngineContext by reflection
 * to ask its MeetingProcessor about meetings. The invitation test replaces the engine's
 * IMProcessor with a proxy that records sendMessage calls, feeds chat messages in, and answers on
 * MeetingInvitationActivity. After each test stopEngine destroys the service.
 */
package com.cysadex.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContext;
import com.cysadex.im.IMProcessor;
import com.cysadex.meeting.frontend.MeetingInvitationActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import us.zoom.sdk.MeetingStatus;

@RunWith(RobolectricTestRunner.class)
public class MeetingEngineTest {
    private final AppHost host = new AppHost();

    @After
    public void stopEngine() {
        // The Zoom SDK stays between tests: stop this engine's loopers so it no longer answers
        host.service().onDestroy();
    }
    /**
     * Result names in the order the service reported them.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Every meeting state broadcast, in order; the tests read the last one.
     */
    private final List<Object> states = new ArrayList<>();
    /**
     * Messages sent through the proxy IMProcessor, each as "<first recipient> <text>".
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // Stores the meeting key and secret settings before any request reaches the engine.
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Key", "key");
        Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Secret", "secret");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getSerializableExtra("meeting state"));
            }
        }, new IntentFilter("com.cysadex.cp.Telkomsel_12501.meeting.action.MEETING_STATE_CHANGE"));
    }

    private Intent request(String action) {
        return new Intent(host.app, AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action." + action)
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        // The result code is used as an index into MeetingHandler.Result, so code
                        // 0 maps to the first constant.
                        results.add(MeetingHandler.Result.values()[code].name());
                    }
                });
    }

    private MeetingProcessor processor() {
        // Reads the private engineContext field by name, so renaming that field in AppService
        // breaks this helper.
        return ((EngineContext) ReflectionHelpers.getField(host.service(), "engineContext")).getMeetingProcessor();
    }

    @Test
    public void joinAndEndThroughTheService() {
        // The service handles the request at once, so the processor and the last recorded state
        // already reflect the join.
        host.startService(request("JOIN_NEW_MEETING").putExtra("meeting id", "1234567890"));
        assertTrue(processor().isInMeeting("1234567890"));
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, states.get(states.size() - 1));

        host.startService(request("END_CURRENT_MEETING"));
        assertFalse(processor().isInMeeting());
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, states.get(states.size() - 1));
        assertEquals(List.of("SUCCESS", "SUCCESS"), results);
    }

    @Test
    public void resultBranches() {
        // With meetings disallowed, END_CURRENT_MEETING reports FAILURE_NO_PROCESSOR; the flag is
        // then set back before the next requests.
        Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.MeetingAllowed", false);
        host.startService(request("END_CURRENT_MEETING"));
        Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.MeetingAllowed", true);
        // Not a meeting number: the SDK refuses it and the reason is shown
        host.startService(request("JOIN_NEW_MEETING").putExtra("meeting id", "12ab"));
        assertEquals(host.app.getString(R.string.meeting_error_unknown), ShadowToast.getTextOfLatestToast());
        // Nothing to end
        host.startService(request("END_CURRENT_MEETING"));
        // One result per request, in order: disallowed, refused join, then an end with no meeting
        // running.
        assertEquals(List.of("FAILURE_NO_PROCESSOR", "FAILURE", "SUCCESS"), results);
    }

    private boolean chat(String from, String body) {
        // The processor returns whether the text was a meeting message; idling then runs whatever
        // it posted.
        boolean handled = processor().onIncomingChatMessage(from, body);
        host.idle();
        return handled;
    }

    private void click(int id) throws Exception {
        // Follows so the invitation screen opens, taps the given button, then follows whatever
        // that tap starts.
        host.follow();
        Activity invitation = host.top();
        assertEquals(MeetingInvitationActivity.class, invitation.getClass());
        invitation.findViewById(id).performClick();
        host.follow();
    }

    @Test
    public void invitationsOverChat() throws Exception {
        // Swaps in a proxy as the engine's IMProcessor. It records the first recipient and args[3]
        // of each sendMessage and returns null for every call.
        ReflectionHelpers.setField(ReflectionHelpers.getField(host.service(), "engineContext"), "imProcessor",
                Proxy.newProxyInstance(IMProcessor.class.getClassLoader(), new Class<?>[] {IMProcessor.class},
                        (proxy, method, args) -> {
                            if (method.getName().equals("sendMessage")) {
                                sent.add(((String[]) args[0])[0] + " " + args[3]);
                            }
                            return null;
                        }));
        // Plain text and JSON without a "meeting" key are not treated as meeting messages.
        assertFalse(chat("bob@x", "hello"));
        assertFalse(chat("bob@x", "{\"id\":\"5\"}"));

        // Accepted on the invitation screen: Accept, then Joined (version 1)
        assertTrue(chat("bob@x", MeetingProcessor.specialMessage("111111111", "Invite", java.util.Map.of("version", 1))));
        click(R.id.meeting_invitation_join);
        assertTrue(processor().isInMeeting("111111111"));
        assertEquals(List.of("bob@x {\"meeting\":\"Accept\",\"id\":\"111111111\"}",
                "bob@x {\"meeting\":\"Joined\",\"id\":\"111111111\"}"), sent);
        sent.clear();

        // The first invite is rejected on the screen (Timeout false). The second is left
        // unanswered until 5 minutes have passed on the emulated clock (Timeout true).
        chat("ann@x", "{\"meeting\":\"Invite\",\"id\":\"222222222\"}");
        click(R.id.meeting_invitation_reject);
        chat("cy@x", "{\"meeting\":\"Invite\",\"id\":\"333333333\"}");
        host.follow();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        host.idle();
        assertEquals(List.of("ann@x {\"Timeout\":false,\"meeting\":\"Reject\",\"id\":\"222222222\"}",
                "cy@x {\"Timeout\":true,\"meeting\":\"Reject\",\"id\":\"333333333\"}"), sent);
        sent.clear();

        // Accepted before the host has joined: wait, then join when the host joins
        chat("dee@x", "{\"meeting\":\"Invite\",\"id\":\"444444444\",\"HostJoined\":false}");
        click(R.id.meeting_invitation_join);
        assertFalse(processor().isInMeeting("444444444"));
        assertTrue(chat("dee@x", "{\"meeting\":\"HostJoined\",\"id\":\"444444444\"}"));
        assertTrue(processor().isInMeeting("444444444"));
        assertEquals(List.of("dee@x {\"meeting\":\"Accept\",\"id\":\"444444444\"}"), sent);
        // Ends the meeting before stopEngine destroys the service.
        host.startService(request("END_CURRENT_MEETING"));
    }
}
