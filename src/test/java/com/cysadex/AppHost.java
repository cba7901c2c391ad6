package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.cysadex.common.Constants;
import com.cysadex.engine.AppService;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.XmppImProcessor;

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

    /** The chat server that .ci/run starts (.ci/prosody.cfg.lua), with users alice and bob. */
    public static final String CHAT_SERVER = "127.0.0.1:15222";

    /**
     * Stores a chat account as the sign-in does, "address:password", without TLS on CHAT_SERVER or
     * -Dstart.chat.server=host:port.
     */
    public void chatAccount(String account) {
        int colon = account.indexOf(':');
        Constants.putBoolean(Constants.PREF_IM_ENABLED, true);
        Constants.putString(Constants.PREF_IM_ADDRESS, account.substring(0, colon));
        Constants.putString(Constants.PREF_IM_PASSWORD, account.substring(colon + 1));
        Constants.putString(XmppImProcessor.PREF_XMPP_SERVER, System.getProperty("start.chat.server", CHAT_SERVER));
        Constants.putBoolean(Constants.PREF_CDAP_IM_TLS_DISABLED, true);
    }

    /**
     * Sends each "|"-separated chat step to AppService and follows it. A step is an action (a bare
     * one gets the ".im.action." prefix) then ";key=value" extras: [a,b] a String[], whole numbers
     * longs, true/false booleans, the key "text" is Intent.EXTRA_TEXT and "data" the data URI. A
     * receiver adds a "result" line for each reply; "$conversation" stands for the last conversation
     * id it got. "wait=<ms>" gives the engine's threads that long.
     */
    public List<String> chatSteps(String steps) throws Exception {
        List<String> lines = new ArrayList<>();
        String[] conversation = {""};
        for (String step : steps.split("\\|")) {
            String[] parts = step.trim().replace("$conversation", conversation[0]).split(";");
            if (parts[0].startsWith("wait=")) {
                Thread.sleep(Long.parseLong(parts[0].substring(5)));
                idle();
            } else if (!parts[0].isEmpty()) {
                Intent intent = new Intent(app, AppService.class).setAction(
                        (parts[0].contains(".") ? "" : "com.cysadex.cp.Telkomsel_12501.im.action.") + parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    String key = kv[0].equals("text") ? Intent.EXTRA_TEXT : kv[0];
                    if (key.equals("data")) {
                        intent.setData(Uri.parse(kv[1]));
                    } else if (kv[1].startsWith("[")) {
                        intent.putExtra(key, kv[1].substring(1, kv[1].length() - 1).split(","));
                    } else if (kv[1].matches("true|false")) {
                        intent.putExtra(key, Boolean.parseBoolean(kv[1]));
                    } else if (kv[1].matches("\\d+")) {
                        intent.putExtra(key, Long.parseLong(kv[1]));
                    } else {
                        intent.putExtra(key, kv[1]);
                    }
                }
                intent.putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        conversation[0] = data.getString("conversation id", conversation[0]);
                        lines.add("result " + data.getString("action copy").replaceAll(".*\\.", "") + " "
                                + ChatConnectionResult.values()[code]
                                + (data.containsKey("conversation id") ? " " + data.getString("conversation id") : ""));
                    }
                });
                lines.add("chat <- " + String.join(";", parts));
                startService(intent);
            }
            lines.addAll(follow());
        }
        return lines;
    }
}
