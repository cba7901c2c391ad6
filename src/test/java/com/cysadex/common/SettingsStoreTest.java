/*
 * Checks the Constants preference helpers, MailboxId and FileProvider under Robolectric using the
 * app's own context. The first test stores one value of each type, reads them back, checks that
 * the dump masks the two secret keys, and checks that reset clears user keys but keeps the CDAP
 * update time. The other tests check the lookup order for the mailbox id and the shape of the
 * content URI that FileProvider returns.
 */
package com.cysadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.cysadex.global.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void typedPreferencesResetAndDumpHideSecrets() {
        Constants.putString(Constants.PREF_MOBILE_NUMBER, "07700900123");
        Constants.putBoolean(Constants.PREF_CELL_ENTRY_DISPLAYED, true);
        Constants.putLong(Constants.PREF_LAST_CDAP_UPDATE_TIME, 42L);
        Constants.putInt(Constants.PREF_REGION_CODE, 44);
        Constants.putString(Constants.PREF_IM_PASSWORD, "s3cret-im");
        Constants.putString(Constants.PREF_AMEET_OPTIONS_SECRET, "s3cret-meet");

        assertEquals("07700900123", Constants.getString(Constants.PREF_MOBILE_NUMBER));
        assertEquals(42L, Constants.getLong(Constants.PREF_LAST_CDAP_UPDATE_TIME, 0));
        assertEquals(44, Constants.getInt(Constants.PREF_REGION_CODE, 0));
        // A missing key returns the supplied default.
        assertEquals("none", Constants.getString("absent key", "none"));

        String dump = Constants.dumpSharedPreferences();
        assertTrue(dump, dump.contains(Constants.PREFERENCES_NAME));
        assertTrue(dump, dump.contains("07700900123"));
        assertFalse(dump, dump.contains("s3cret-im"));
        assertFalse(dump, dump.contains("s3cret-meet"));
        // Secret values appear in the dump as "<hidden>" instead of their text.
        assertTrue(dump, dump.contains("<hidden>"));

        Constants.reset();
        assertFalse(Constants.contains(Constants.PREF_MOBILE_NUMBER));
        assertFalse(Constants.contains(Constants.PREF_CELL_ENTRY_DISPLAYED));
        // reset() clears the number and flag but leaves the CDAP update time in place.
        assertTrue(Constants.contains(Constants.PREF_LAST_CDAP_UPDATE_TIME));

        // Storing null makes getString fall back to its default, just as for an absent key.
        Constants.putString(Constants.PREF_MOBILE_NUMBER, null);
        assertEquals("default", Constants.getString(Constants.PREF_MOBILE_NUMBER, "default"));
    }

    @Test
    public void mailboxIdFromExtrasOrStore() {
        assertFalse(MailboxId.loggedIn());
        // Null extras fall back to the store, which holds no mailbox yet.
        assertEquals(MailboxId.LOGGED_OUT, MailboxId.get(null));

        MailboxId.setInSharedPrefs(7L);
        assertTrue(MailboxId.loggedIn());
        Bundle extras = new Bundle();
        // Extras without the key fall back to the stored 7; once the extras carry 9, that value
        // wins.
        assertEquals(7L, MailboxId.get(extras));
        extras.putLong(Constants.PREF_MAILBOX_ID, 9L);
        assertEquals(9L, MailboxId.get(extras));
    }

    @Test
    public void fileProviderGivesContentUriForAppFiles() throws Exception {
        File file = new File(App.getContext().getFilesDir(), "shared.txt");
        // createNewFile returns false when the file already exists, so the file's existence is
        // checked as well.
        assertTrue(file.createNewFile() || file.exists());
        Uri uri = FileProvider.getUriForFile(App.getContext(), file);
        assertEquals("content", uri.getScheme());
        // The authority is the app's package followed by ".fp".
        assertEquals("com.cysadex.cp.Telkomsel_12501.fp", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("shared.txt"));
    }
}
