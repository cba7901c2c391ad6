/*
 * Checks that the launcher intent names the splash activity, and that following its starts leaves
 * the splash finished and the landing page on top.
 */
package com.cysadex.global.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysadex.AppHost;
import com.cysadex.global.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityStartsTheLoginFlow() throws Exception {
        AppHost host = new AppHost();
        assertTrue(host.app instanceof App);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        host.startActivity(launch);
        // Starts each pending activity in turn until none remain.
        host.follow();

        // The splash screen, the first activity started, has finished itself.
        assertTrue(host.activities.get(0).get().isFinishing());
        assertEquals(LandingPageActivity.class, host.top().getClass());
    }
}
