package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cysadex.call.CallStatus;
import com.cysadex.engine.AppService;
import com.cysadex.stubs.pjsip.ShadowPJSUA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.Serializable;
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
     * Runs the steps, separated by "|", one after the other, following each. A step is an
     * AppService action, an activity's class name or "broadcast:action", then extras ",key=value"
     * ("." at the start of the first two or a key stands for the app's package). Or the
     * system's "network=wifi|mobile|none" and "dialer=package" (an app that places tel: calls), or
     * "incoming=sip uri" (the SIP peer calls in). Values:
     * true/false booleans, up to 3 digits ints, an enum class's CONSTANT that constant,
     * "id:number:name" under ".CallStatus" an active call elsewhere, the rest strings.
     */
    public List<String> then(String steps) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String step : steps.trim().isEmpty() ? new String[0] : steps.split("\\|")) {
            String[] parts = step.trim().replaceAll("(^|,)\\.", "$1" + app.getPackageName() + ".").split(",");
            lines.add("then " + step.trim());
            String[] hostStep = parts[0].split("=", 2);
            if (hostStep[0].equals("network")) {
                int type = hostStep[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(hostStep[1].equals("none") ? null
                        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (hostStep[0].equals("incoming")) {
                ShadowPJSUA.incomingCall(hostStep[1]);
            } else if (hostStep[0].equals("dialer")) {
                ComponentName dialer = new ComponentName(hostStep[1], hostStep[1] + ".Dialer");
                IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
                filter.addDataScheme("tel");
                shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, filter);
            }
            Intent intent = new Intent(parts[0].replace("broadcast:", ""));
            for (int i = 1; i < parts.length; i++) {
                String[] kv = parts[i].split("=", 2);
                String[] call = kv[1].split(":");
                String enumClass = kv[1].replaceAll("\\.[A-Z_]+$", "");
                if (kv[0].endsWith(".CallStatus")) {
                    intent.putExtra(kv[0], kv[1].isEmpty() ? new CallStatus[0]
                            : new CallStatus[] {new CallStatus(call[0], call[1], call.length > 2 ? call[2] : null, true)});
                } else if (kv[1].matches("true|false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else if (kv[1].matches("-?\\d{1,3}")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else if (!enumClass.equals(kv[1]) && enumClass.matches("[a-z][\\w.]*\\.[A-Z]\\w*")) {
                    intent.putExtra(kv[0], (Serializable) Enum.valueOf((Class) Class.forName(enumClass), kv[1].substring(enumClass.length() + 1)));
                } else {
                    intent.putExtra(kv[0], kv[1]);
                }
            }
            if (parts[0].startsWith("broadcast:")) {
                app.sendBroadcast(intent);
            } else if (parts[0].endsWith("Activity")) {
                startActivity(intent.setAction(null).setClassName(app, parts[0]));
            } else if (hostStep.length == 1) {
                startService(intent.setClass(app, AppService.class));
            }
            idle();
            for (Intent other; (other = shadowApp.peekNextStartedActivity()) != null && other.getComponent() != null
                    && !app.getPackageName().equals(other.getComponent().getPackageName()); shadowApp.getNextStartedActivity()) {
                lines.add("activity (other app) -> " + other.toUri(0));
            }
            lines.addAll(follow());
        }
        return lines;
    }
}
