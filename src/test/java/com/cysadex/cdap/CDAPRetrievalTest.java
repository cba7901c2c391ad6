/*
 * Tests service-provider retrieval against a local stub server seeded from the /cdap test resource
 * folder, and reads each outcome from local broadcasts. setUp starts the server, stores its URL as
 * the server address and registers the receiver, and tearDown undoes both. The receiver appends to
 * two parallel lists, so index n of each belongs to the nth completed request. Tests wait on
 * results.size() to know that a request has finished, then read the stored values back through
 * Constants using package-prefixed key names.
 */
package com.cysadex.cdap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.AppHost;
import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.common.Constants;
import com.cysadex.login.frontend.TermsActivity;
import com.cysadex.stubs.server.CdapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CDAPRetrievalTest {
    /**
     * Prefix the app puts on its broadcast actions, extras and stored keys; every key in this file
     * except the server URL key is built from it.
     */
    private static final String P = "com.cysadex.cp.Telkomsel_12501.";
    private final AppHost host = new AppHost();
    private final List<CDAPResults> results = new ArrayList<>();
    private final List<ArrayList<String>> lists = new ArrayList<>();
    private CdapServer server;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result travels as an enum ordinal; a missing extra gives -1, and values()[-1]
            // then throws inside the receiver rather than recording a wrong result.
            results.add(CDAPResults.values()[intent.getIntExtra(P + "CdapResult", -1)]);
            // A broadcast without a list adds null here, so lists stays index-aligned with
            // results.
            lists.add(intent.getStringArrayListExtra(P + "CdapList"));
        }
    };

    @Before
    public void setUp() throws Exception {
        // The server is given port 0 and the /cdap resource folder; url() is then read to get the
        // address it actually serves on.
        server = new CdapServer(0, new File(getClass().getResource("/cdap").toURI()));
        // Must be stored before any retrieval starts so that every request reaches the stub.
        Constants.putString(CDAPURL.PREF_CDAP_SERVER_URL, server.url());
        // Registered before any test body runs so the first completion broadcast cannot be missed.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, new IntentFilter(P + "CdapRequestComplete"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        server.close();
    }

    @Test
    public void brandingOfTheProviderPickedFromTheListIsStored() throws Exception {
        ServiceProviderSelectionActivity activity = (ServiceProviderSelectionActivity) host.startActivity(
                ServiceProviderSelectionActivity.createIntent(host.app));
        // Opening the selection screen fetches the provider list, which produces the first
        // broadcast.
        host.idleUntil(() -> results.size() == 1);
        assertEquals(CDAPResults.CDAP_LIST_SUCCESS, results.get(0));
        // The stub lists two providers, so position 0 in the list view is "acme".
        assertEquals(List.of("acme", "nodefault"), lists.get(0));

        // The list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Picking position 0 requests branding for "acme", which produces the second broadcast.
        list.performItemClick(list, 0, 0);
        host.idleUntil(() -> results.size() == 2);

        assertEquals(CDAPResults.CDAP_BRANDING_SUCCESS, results.get(1));
        assertEquals("acme", Constants.getString(P + "ServiceProviderID"));
        // Per-language values are stored under the key plus a ".default" or ".fr" suffix.
        assertEquals("http://127.0.0.1/access", Constants.getString(P + "AccessUrl.default"));
        assertEquals("http://127.0.0.1/fr", Constants.getString(P + "AccessUrl.fr"));
        assertEquals("SELF_PROV", Constants.getString(P + "StatusUrl.default"));
        assertEquals("Acmé", Constants.getString(P + "SPName.fr"));
        assertEquals("k1", Constants.getString(P + "AMeetOptions.Key"));
        assertTrue(Constants.getBoolean(P + "AMeetOptions.DialOutEnabled", false));
        assertFalse(Constants.getBoolean(P + "VoipAllowed", true));
        assertTrue(Constants.getBoolean(P + "UsingPasswordReset", false));
        assertEquals(3, Constants.getInt(P + "EULARevision", 0));
        assertEquals("Acme is unavailable", Constants.getString(P + "UnavailableText.default"));
        // Exactly two "cdap-" files are expected in the files directory: the branding and the
        // default unavailable text.
        assertEquals(Set.of("cdap-branding.txt", "cdap-unavailable-default.txt"),
                Set.of(host.app.getFilesDir().list((dir, name) -> name.startsWith("cdap-"))));
        // The login flow carries on.
        host.follow();
        // After branding is stored, following the pending start lands on the terms screen.
        assertEquals(TermsActivity.class, host.top().getClass());
    }

    @Test
    public void pollWhenLoggedInIsDueAfterTwoDaysAndDropsAnUnknownId() throws Exception {
        // A logged-in user whose last poll was one minute ago is not due for another poll.
        Constants.putBoolean(P + "HasLoggedIn", true);
        Constants.putString(P + "ServiceProviderID", "gone");
        Constants.putLong(P + "LastCDAPUpdateTime", System.currentTimeMillis() - 60000);
        // A one-element array lets the lambda record that the listener fired.
        boolean[] invalid = new boolean[1];
        CDAPResultListener listener = () -> invalid[0] = true;

        new CDAPRetrieval(host.app).retrieveServiceProviderBranding(listener);
        // Not due: logged in and polled a minute ago.
        host.follow(500);
        // No broadcast within half a second and an unchanged stored id show that no request was
        // made.
        assertTrue(results.isEmpty());
        assertEquals("gone", Constants.getString(P + "ServiceProviderID"));

        // Three days ago is past the two-day interval, so this retrieval runs; the stub does not
        // know "gone", so the listener fires and the id is removed.
        Constants.putLong(P + "LastCDAPUpdateTime", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        new CDAPRetrieval(host.app).retrieveServiceProviderBranding(listener);
        host.idleUntil(() -> results.size() == 1);
        assertTrue(invalid[0]);
        assertFalse(Constants.contains(P + "ServiceProviderID"));
    }

    @Test
    public void brandingWithoutDefaultAccessUrlStoresNothingNew() throws Exception {
        // The "nodefault" provider is in the stub list but its branding has no default access URL.
        Constants.putString(P + "ServiceProviderID", "nodefault");
        Constants.putString(P + "SPName.default", "Old");

        // A null listener is accepted.
        new CDAPRetrieval(host.app).retrieveServiceProviderBranding(null);
        host.idleUntil(() -> results.size() == 1);

        assertEquals(CDAPResults.CDAP_INVALID_DATA, results.get(0));
        assertEquals("Old", Constants.getString(P + "SPName.default"));
        // Neither the EULA revision nor the update time is written, so rejected data does not
        // count as a completed poll.
        assertFalse(Constants.contains(P + "EULARevision"));
        assertFalse(Constants.contains(P + "LastCDAPUpdateTime"));
    }
}
