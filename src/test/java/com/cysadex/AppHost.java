package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysadex.call.CallStatus;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.im.ChatConnectionResult;
import com.cysadex.im.XmppImProcessor;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.stubs.contacts.ContactsProvider;
import com.cysadex.stubs.pjsip.ShadowPJSUA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
            // Robolectric records bindService as a start too; those intents carry no action.
            if (next != null && next.getAction() == null) {
                more = true;
            } else if (next != null) {
                steps.add("service <- " + next.getAction() + " " + next.getExtras());
                startService(next);
                more = true;
            }
            next = shadowApp.getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                steps.add("activity -> " + next.getComponent().getShortClassName() + " " + next.getExtras());
                startActivity(next);
                more = true;
            } else if (next != null) {
                steps.add("activity (outside the app) -> " + next.toUri(0));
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

    /** The device's contacts provider, holding "Name:number" or "Name:number:*" (starred), comma separated. */
    public void contacts(String contacts) {
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        for (String contact : contacts.split(",")) {
            String[] field = contact.split(":");
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, field[0]);
            values.put(Phone.NUMBER, field[1]);
            values.put(Phone.STARRED, field.length > 2 ? 1 : 0);
            app.getContentResolver().insert(Phone.CONTENT_URI, values);
        }
    }

    /** Idles the loopers until done holds (work of the app's own threads), for at most 10 s. */
    public void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
    }

    /** follow(), repeated while the app's own threads work on, for waitMs. */
    public List<String> follow(long waitMs) throws Exception {
        List<String> steps = follow();
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            steps.addAll(follow());
        }
        return steps;
    }

    /** Taps the button showing this text on the top screen; false when it has none. */
    public boolean click(String text) {
        View button = findButton(top().getWindow().getDecorView(), text);
        if (button != null) {
            button.performClick();
            idle();
        }
        return button != null;
    }

    private static View findButton(View view, String text) {
        if (view instanceof TextView && view.isClickable() && view.isShown()
                && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the number and password into the sign-in screen on top, taps Sign in and waits for the answer. */
    public void signIn(String number, String password) throws InterruptedException {
        Activity screen = top();
        ((TextView) screen.findViewById(R.id.sign_in_number)).setText(number);
        ((TextView) screen.findViewById(R.id.sign_in_password)).setText(password);
        TextView message = screen.findViewById(R.id.sign_in_message);
        click(screen.getString(R.string.login_sign_in_button));
        String signingIn = screen.getString(R.string.login_signing_in);
        idleUntil(() -> screen.isFinishing() || !signingIn.contentEquals(message.getText()));
    }

    /** AppService's account interface. */
    public AccountManagementInterface account() {
        return ((LocalBinderInterface) service().onBind(new Intent(app, AppService.class))).getAccountInterface();
    }

    /** Makes a mailbox for the number the current one, as a sign-in does; returns its id. */
    public long mailbox(String number) {
        long mailboxId = account().addMailbox(number, number);
        account().setCurrentMailbox(mailboxId);
        return mailboxId;
    }

    /** The terms accepted, the overlay prompt seen and a current mailbox for the number, as after a sign-in. */
    public void signedIn(String number) {
        Constants.putBoolean(Constants.PREF_AGREED_EULA, true);
        Constants.putBoolean(Constants.PREF_OVERLAY_PERMISSIONS_DISPLAYED, true);
        mailbox(number);
    }

    /**
     * Stands in for an earlier sign-in on this device (the sign-in flow is not part of the meeting
     * runs): a current mailbox for the number, with the values CDAP branding and provisioning
     * would have stored (a meetings account without VoIP, the meeting app key and secret, and the
     * terms accepted).
     * Then the app is opened from its launcher; the steps are returned.
     */
    public List<String> storedSignIn(String number) throws ClassNotFoundException {
        mailbox(number);
        Constants.putBoolean(Constants.PREF_CDAP_VOIP_ALLOWED, false);
        Constants.putBoolean(Constants.PREF_AGREED_EULA, true);
        Constants.putString(Constants.PREF_AMEET_OPTIONS_KEY, "key-" + number);
        Constants.putString(Constants.PREF_AMEET_OPTIONS_SECRET, "secret-" + number);
        startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return follow();
    }

    /**
     * Runs the steps, separated by "|", one after the other, following each. A step is an
     * AppService action, an activity's class name or "broadcast:action", then extras ",key=value"
     * ("." at the start of the first two or a key stands for the app's package). Or the
     * system's "network=wifi|mobile|none" and "dialer=package" (an app that places tel: calls), or
     * "incoming=sip uri" (the SIP peer calls in), or the user's "notification=text" (taps the
     * notification showing that text), or "wait=ms" (follows the app's threads that long). A toast
     * shown during a step adds a "toast" line. Values:
     * true/false booleans, up to 3 digits ints, an enum class's CONSTANT that constant,
     * "id:number:name" under ".CallStatus" an active call elsewhere, the rest strings.
     */
    public List<String> then(String steps) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String step : steps.trim().isEmpty() ? new String[0] : steps.split("\\|")) {
            String[] parts = step.trim().replaceAll("(^|,)\\.", "$1" + app.getPackageName() + ".").split(",");
            lines.add("then " + step.trim());
            int toasts = ShadowToast.shownToastCount();
            String[] hostStep = parts[0].split("=", 2);
            if (hostStep[0].equals("network")) {
                int type = hostStep[1].equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(hostStep[1].equals("none") ? null
                        : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            } else if (hostStep[0].equals("notification")) {
                for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                    if (String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).contains(hostStep[1])) {
                        posted.getNotification().contentIntent.send();
                    }
                }
            } else if (hostStep[0].equals("wait")) {
                lines.addAll(follow(Long.parseLong(hostStep[1])));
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
                if (kv[0].endsWith(".CallStatus")) {
                    intent.putExtra(kv[0], kv[1].isEmpty() ? new CallStatus[0]
                            : new CallStatus[] {new CallStatus(call[0], call[1], call.length > 2 ? call[2] : null, true)});
                } else if (kv[1].matches("true|false")) {
                    intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
                } else if (kv[1].matches("-?\\d{1,3}")) {
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                } else if (enumConstant(kv[1]) != null) {
                    intent.putExtra(kv[0], enumConstant(kv[1]));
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
            lines.addAll(follow());
            if (ShadowToast.shownToastCount() > toasts) {
                lines.add("toast " + ShadowToast.getTextOfLatestToast());
            }
        }
        return lines;
    }

    /** The chat server that .ci/run starts (.ci/prosody.cfg.lua), with users alice and bob. */
    public static final String CHAT_SERVER = "127.0.0.1:15222";

    /** The chat settings the device gives and the chat sign-in does not store: chat allowed, on CHAT_SERVER without TLS. */
    public void chatServer() {
        Constants.putBoolean(Constants.PREF_IM_ENABLED, true);
        Constants.putString(XmppImProcessor.PREF_XMPP_SERVER, CHAT_SERVER);
        Constants.putBoolean(Constants.PREF_CDAP_IM_TLS_DISABLED, true);
    }

    /** chatServer(), then the main screen of a signed-in mailbox opened on its chat tab. */
    public Activity chatTab() throws Exception {
        chatServer();
        signedIn("6505550100");
        return startActivity(new Intent(app, MainActivity.class).putExtra("com.cysadex.cp.Telkomsel_12501.TabId", TabEnum.CHAT));
    }

    /**
     * Types "address:password" into the chat sign-in on top, taps Sign in and follows the login
     * until its answer shows there; returns the steps.
     */
    public List<String> chatSignIn(String account) throws Exception {
        Activity screen = top();
        ((TextView) screen.findViewById(R.id.im_sign_in_address)).setText(account.substring(0, account.indexOf(':')));
        ((TextView) screen.findViewById(R.id.im_sign_in_password)).setText(account.substring(account.indexOf(':') + 1));
        TextView message = screen.findViewById(R.id.im_sign_in_message);
        click(screen.getString(R.string.login_sign_in_button));
        List<String> steps = follow();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && message.isShown()
                && message.getText().toString().equals(screen.getString(R.string.login_signing_in)); Thread.sleep(20)) {
            idle();
            steps.addAll(follow());
        }
        return steps;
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
                lines.addAll(follow(Long.parseLong(parts[0].substring(5))));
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

    /** The home screen's receiver of app icon badge counts. */
    public void launcher() {
        ComponentName receiver = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The constant a full name such as com.cysadex.global.frontend.TabEnum.DIALER names, or null. */
    static Enum<?> enumConstant(String value) {
        try {
            Class type = Class.forName(value.substring(0, Math.max(value.lastIndexOf('.'), 0)));
            return type.isEnum() ? Enum.valueOf(type, value.substring(value.lastIndexOf('.') + 1)) : null;
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
