/*
 * Signs in against a stub CommPortal server and checks how call-manager service-indication data is
 * stored and announced. setUp stores the stub's URL and registers one receiver for both the status
 * and changed actions, so received keeps their arrival order. signIn seeds the indication for the
 * number before adding the mailbox, then waits for a changed broadcast. When a status broadcast is
 * sent, it arrives before the changed one.
 */
package com.cysadex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.AppHost;
import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.common.Constants;
import com.cysadex.stubs.server.CommPortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SIICMTest {
    private static final String P = "com.cysadex.cp.Telkomsel_12501.";
    private final AppHost host = new AppHost();
    private final List<Intent> received = new ArrayList<>();
    private CommPortalServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new CommPortalServer(0);
        Constants.putString(ServiceIndication.PREF_COMMPORTAL_URL, server.url());
        IntentFilter filter = new IntentFilter(P + "CALL_MANAGER_CHANGED");
        filter.addAction(P + "CALL_MANAGER_STATUS");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        server.close();
    }

    private long signIn(String number, String icm) throws Exception {
        // Must be seeded before addMailbox, because adding the mailbox starts the fetch.
        server.putServiceIndication(number, "Meta_SubscriberDevice_MetaSphere_ICM", icm);
        long mailboxId = host.account().addMailbox(number, "Ann");
        // Waiting for the CHANGED action rather than a count suits both tests: one gets status and
        // changed broadcasts, the other only changed.
        host.idleUntil(() -> received.stream().anyMatch(i -> i.getAction().endsWith("CHANGED")));
        return mailboxId;
    }

    @Test
    public void signInFetchesEcmDataStoresItAndSendsItsStatus() throws Exception {
        long mailboxId = signIn("1001", "{\"Type\": \"ECM\", \"CurrentProfile\": \"Meeting\"}");

        assertEquals("Meeting", Constants.getString(ECMDataStorage.PREF_ECM_PROFILE));
        // Two broadcasts in order: status first, then changed.
        assertEquals(2, received.size());
        assertEquals(P + "CALL_MANAGER_STATUS", received.get(0).getAction());
        assertEquals("Meeting", received.get(0).getStringExtra(P + "CallManagerProfileName"));
        assertEquals("1001", received.get(0).getStringExtra(P + "MailboxNumber"));
        // The changed broadcast carries the id under the unprefixed extra "MailboxId".
        assertEquals(mailboxId, received.get(1).getLongExtra("MailboxId", -1));
    }

    @Test
    public void nonEcmDataIsNotStoredButStillAnnouncedAsChanged() throws Exception {
        long mailboxId = signIn("1002", "{\"Type\": \"ICM\", \"CurrentProfile\": \"Busy\"}");

        // Data whose Type is not "ECM" leaves the profile unset and sends no status broadcast.
        assertNull(Constants.getString(ECMDataStorage.PREF_ECM_PROFILE));
        assertEquals(1, received.size());
        assertEquals(mailboxId, received.get(0).getLongExtra("MailboxId", -1));
    }
}
