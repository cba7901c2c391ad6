/*
 * Checks that the launcher badge equals missed calls plus unread chats, read from the last
 * broadcast the shadow app recorded. record writes a count and sends the matching "Changed" local
 * broadcast, then idles so the badge update runs before badge() reads it. AsyncTask work runs
 * inline so that each update has finished by then.
 */
package com.cysadex.global.frontend;

import static org.junit.Assert.*;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.AppHost;
import com.cysadex.common.Constants;
import com.cysadex.main.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppBadgerTest {
    private static final String P = "com.cysadex.cp.Telkomsel_12501.";
    private final AppHost host = new AppHost();

    /** Records a count as the SIP call manager and the chat store do. */
    private void record(String count, int value) {
        Constants.putInt(P + count, value);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + count + "Changed"));
        host.idle();
    }

    private int badge() {
        List<Intent> sent = host.shadowApp.getBroadcastIntents();
        // Reads badge_count from the newest broadcast; -1 means that broadcast had no count.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    @Test
    public void badgeCountsMissedCallsAndUnreadChats() throws Exception {
        // Runs AsyncTask bodies on the calling thread so badge updates complete synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.launcher();
        // PrefsEULA true keeps MainActivity from sending the user to the terms screen.
        Constants.putBoolean(P + "PrefsEULA", true);
        Constants.putBoolean(P + "OverlayPermDisp", true);
        Constants.putInt(P + "NumMissedCalls", 1);
        host.startActivity(new Intent(host.app, MainActivity.class));
        assertEquals(1, badge());

        record("NumIMNotifications", 1);
        // 1 missed call plus 1 unread chat gives 2; clearing missed calls then gives 0 + 1 = 1.
        assertEquals(2, badge());
        record("NumMissedCalls", 0);
        assertEquals(1, badge());
    }
}
