package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cysadex.common.Constants;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;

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
     * The device's state for a start: settings -Dstart.pref.<key>=<value> (true/false booleans,
     * whole numbers ints, else strings), mailbox -Dstart.mailbox=<number> signed in, a launcher.
     */
    public void deviceFromProperties() {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("start.pref.")) {
                String key = name.substring("start.pref.".length());
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    Constants.putBoolean(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    Constants.putInt(key, Integer.parseInt(value));
                } else {
                    Constants.putString(key, value);
                }
            }
        }
        String number = System.getProperty("start.mailbox");
        if (number != null) {
            account().setCurrentMailbox(account().addMailbox(number, number));
        }
        launcher();
    }

    /** AppService's account interface. */
    public AccountManagementInterface account() {
        return ((LocalBinderInterface) service().onBind(new Intent(app, AppService.class))).getAccountInterface();
    }

    /** The home screen's receiver of app icon badge counts. */
    public void launcher() {
        ComponentName receiver = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }
}
