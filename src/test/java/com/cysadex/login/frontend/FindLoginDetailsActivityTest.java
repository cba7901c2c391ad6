/*
 * Runs the provider-id lookup against a CdapServer that serves files from the /cdap test
 * resources, after pointing the app's CDAP URL setting at that server. enter() fills in the
 * provider id and subscriber on FindLoginDetailsActivity and calls its lookup handler. It waits
 * until the stored dynamic subscriber has been removed again, then follows to the screen that
 * opens next. A known id stores its branding name and leads on to TermsActivity, an unknown id
 * shows a list, and a scanned login link reaches the same branding through ScannerActivity.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cysadex.AppHost;
import com.cysadex.cdap.CDAPURL;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.qrscanner.frontend.ScannerActivity;
import com.cysadex.stubs.server.CdapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FindLoginDetailsActivityTest {
    private final AppHost host = new AppHost();

    @Test
    public void providerIdGetsItsBrandingAndAnUnknownIdTheProviderList() throws Exception {
        // The try-with-resources block closes the server even when an assertion fails.
        try (CdapServer server = new CdapServer(0, new File(getClass().getResource("/cdap").toURI()))) {
            Constants.putString(CDAPURL.PREF_CDAP_SERVER_URL, server.url());

            FindLoginDetailsActivity activity = enter("acme");
            // The activity keeps the subscriber that was typed in, "1001", after the lookup.
            assertEquals("1001", activity.dynamicSubscriber);
            assertEquals("Acme", Constants.getString("com.cysadex.cp.Telkomsel_12501.SPName.default"));
            assertEquals(TermsActivity.class, host.top().getClass());

            enter("nobody");
            // For an unknown id, the first child of the content view is the list.
            ListView list = (ListView) ((ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
            // The list fills in later, so the test waits until it holds two entries and then reads
            // the second one.
            host.idleUntil(() -> list.getCount() == 2);
            assertEquals("nodefault", list.getItemAtPosition(1));
        }
    }

    @Test
    public void scannedLinkFetchesItsProviderBrandingAndGoesOn() throws Exception {
        try (CdapServer server = new CdapServer(0, new File(getClass().getResource("/cdap").toURI()))) {
            Constants.putString(CDAPURL.PREF_CDAP_SERVER_URL, server.url());
            // The scanned text is a login link that carries the provider id and the subscriber as
            // query parameters.
            Activity scanner = host.startActivity(new Intent(host.app, ScannerActivity.class).putExtra(
                    ScannerActivity.EXTRA_SCANNED_TEXT, "https://127.0.0.1/login?android_id=acme&subscriber=1001"));
            // The scanner finishes itself once it has handled the text, and follow() then opens
            // whatever it started.
            host.idleUntil(scanner::isFinishing);
            host.follow();
            assertEquals("Acme", Constants.getString("com.cysadex.cp.Telkomsel_12501.SPName.default"));
            assertEquals(TermsActivity.class, host.top().getClass());
        }
    }

    private FindLoginDetailsActivity enter(String providerId) throws Exception {
        FindLoginDetailsActivity activity = (FindLoginDetailsActivity) host.startActivity(
                new Intent(host.app, FindLoginDetailsActivity.class));
        ((EditText) activity.findViewById(R.id.find_login_provider_id)).setText(providerId);
        ((EditText) activity.findViewById(R.id.find_login_subscriber)).setText("1001");
        // The handler is called directly in place of a button tap, so no View is passed.
        activity.onFindLoginDetails(null);
        // The CDAP result receiver takes the details back out of the settings.
        host.idleUntil(() -> !Constants.contains(Constants.PREF_DYNAMIC_SUBSCRIBER));
        host.follow();
        return activity;
    }
}
