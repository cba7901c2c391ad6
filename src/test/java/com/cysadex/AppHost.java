package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cysadex.engine.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part for tests and the start class: runs AppService, answers bindService with
 * its binder, delivers started services' intents to it and starts the activities the app starts.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ServiceController<AppService> service;
    private int startId;

    public AppService service() {
        if (service == null) {
            service = Robolectric.buildService(AppService.class).create();
            Intent bind = new Intent(app, AppService.class);
            shadowApp.setComponentNameAndServiceForBindService(
                    new ComponentName(app, AppService.class), service.get().onBind(bind));
        }
        return service.get();
    }

    /** Runs what is queued on the main looper and on the engine's loopers until nothing is left. */
    public void idle() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void startService(Intent intent) {
        service().onStartCommand(intent, 0, ++startId);
        idle();
    }

    public Activity startActivity(Intent intent) throws ClassNotFoundException {
        service();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Delivers every intent the app has started since the last call, in order, and returns a line
     * for each.
     */
    public List<String> follow() throws ClassNotFoundException {
        List<String> steps = new ArrayList<>();
        service();
        boolean more = true;
        while (more && steps.size() < 50) {
            more = false;
            Intent next = shadowApp.getNextStartedService();
            if (next != null) {
                steps.add("service <- " + next.getAction() + " " + next.getExtras());
                startService(next);
                more = true;
            }
            next = shadowApp.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                steps.add("activity -> " + next.getComponent().getShortClassName() + " " + next.getExtras());
                startActivity(next);
                more = true;
            } else if (next != null) {
                steps.add("activity (outside the app) -> " + next);
                more = true;
            }
        }
        return steps;
    }

    /** The newest activity that has not finished. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Stands in for an earlier sign-in on this device (the sign-in flow is not part of the meeting
     * runs): a current mailbox for the number, with the values CDAP branding and provisioning
     * would have stored (a meetings account without VoIP, the meeting app key and secret, and the
     * terms accepted).
     * Then the app is opened from its launcher; the steps are returned.
     */
    public List<String> signIn(String number) throws ClassNotFoundException {
        com.cysadex.engine.AccountManagementInterface account =
                ((com.cysadex.engine.LocalBinderInterface) service().onBind(null)).getAccountInterface();
        account.setCurrentMailbox(account.addMailbox(number, "User " + number));
        com.cysadex.common.Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.VoipAllowed", false);
        com.cysadex.common.Constants.putBoolean("com.cysadex.cp.Telkomsel_12501.PrefsEULA", true);
        com.cysadex.common.Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Key", "key-" + number);
        com.cysadex.common.Constants.putString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Secret", "secret-" + number);
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow();
    }
}
