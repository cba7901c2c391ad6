/*
 * Runs the app under Robolectric as one JUnit test, steered entirely by system properties. device
 * seeds preferences and device data through AppHost, and local servers are started as their
 * properties ask, with their URLs stored in the app's preferences. startOnce then runs one start
 * per group of taps, following the intent and feeding sign-ins and taps until input runs out.
 * Afterwards the then-steps and chat steps run, and the top activity is reported: its class, its
 * visible text and a PNG of its window.
 */
package com.cysadex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cysadex.cdap.CDAPURL;
import com.cysadex.common.Constants;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AppService;
import com.cysadex.engine.ServiceIndication;
import com.cysadex.login.frontend.SignInActivity;
import com.cysadex.pps.PPSManager;
import com.cysadex.stubs.server.CdapServer;
import com.cysadex.stubs.server.CommPortalServer;
import com.cysadex.stubs.server.PpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app under Robolectric as Android would, with the device, stand-ins, intent and input
 * the -Dstart.*, -Dstandin.* and -Dpps.* properties give (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = HostAccountManager.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Device data goes in first, so the server URLs stored next overwrite any start.pref value
        // for the same key.
        device(host);
        if (System.getProperty("standin.cdap.branding") != null) {
            File branding = new File(System.getProperty("standin.cdap.branding"));
            // The CDAP server is created on port 0 with the branding file.
            Constants.putString(CDAPURL.PREF_CDAP_SERVER_URL, new CdapServer(0, branding).url());
        }
        if (System.getProperty("start.signedIn") != null) {
            host.storedSignIn(System.getProperty("start.signedIn")).forEach(step -> System.out.println("[signed in] " + step));
        }
        // Stored in every run, whatever the -Dpps.* properties ask for.
        Constants.putString(PPSManager.PREF_PPS_URL, PpsServer.startFromProperties());
        if (System.getProperty("start.chat") != null) {
            host.chatServer();
        }
        // commPortal returns null without accounts, and try-with-resources then skips close. The
        // server stays up through every start and the later steps.
        try (CommPortalServer commPortal = commPortal()) {
            // Each "|"-separated group of -Dstart.click is one start, with what the earlier ones stored kept.
            for (String taps : System.getProperty("start.click", "").split("\\|", -1)) {
                // The -1 limit keeps trailing empty groups, and an empty group means no taps. So
                // -Dstart.click=OK,Next| gives two starts, the first tapping OK then Next and the
                // second tapping nothing. The list is copied because startOnce removes taps and
                // Arrays.asList is fixed size.
                startOnce(host, new ArrayList<>(Arrays.asList(taps.isEmpty() ? new String[0] : taps.split(","))));
            }
            // These run once, after all starts.
            host.then(System.getProperty("start.then", "")).forEach(step -> System.out.println("[step] " + step));
            host.chatSteps(System.getProperty("start.chat.steps", "")).forEach(step -> System.out.println("[step] " + step));
        }
        Activity top = host.top();
        if (top == null) {
            System.out.println("[screen] none");
            return;
        }
        System.out.println("[screen] " + top.getClass().getSimpleName()
                + (top.isFinishing() ? " (finished)" : ""));
        View root = top.getWindow().getDecorView();
        printText(root);
        File png = new File("target/start-screen.png");
        // createBitmap rejects a zero width or height, so a window never laid out still gets a 1
        // by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[png] " + png.getAbsolutePath());
    }

    /** What the device holds: settings, a mailbox, a launcher, contacts. */
    private static void device(AppHost host) {
        // Each start.pref.<key> is stored under <key>, typed by its value. Exactly true or false
        // becomes a boolean, an optional minus followed by digits becomes an int, and anything
        // else a string. So -Dstart.pref.volume=-3 stores the int -3, while TRUE or 1.5 stay
        // strings; digit strings must fit an int.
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
        if (System.getProperty("start.mailbox") != null) {
            host.mailbox(System.getProperty("start.mailbox"));
        }
        host.launcher();
        if (System.getProperty("start.contacts") != null) {
            host.contacts(System.getProperty("start.contacts"));
        }
    }

    /** The CommPortal stand-in with the accounts of -Dstandin.commportal.accounts, the app pointed at it; null without them. */
    private static CommPortalServer commPortal() throws Exception {
        String accounts = System.getProperty("standin.commportal.accounts");
        if (accounts == null) {
            return null;
        }
        CommPortalServer server = new CommPortalServer(0);
        // Each account splits at most twice on a colon, so a:b:c:d passes a, b and c:d; fewer than
        // two colons leaves no fields[2].
        for (String account : accounts.split(",")) {
            String[] fields = account.split(":", 3);
            server.addAccount(fields[0], fields[1], fields[2]);
        }
        Constants.putString(ServiceIndication.PREF_COMMPORTAL_URL, server.url());
        return server;
    }

    /**
     * Starts the intent and follows it; then, while there is input, signs in on a sign-in screen
     * (-Dstart.signin=<number>:<password>, once per screen) or the chat tab's
     * (-Dstart.chat=<address>:<password>, once), or taps the next button text, following each.
     */
    private static void startOnce(AppHost host, List<String> taps) throws Exception {
        // Rebuilt from the same properties for every start.
        Intent intent = intentFromProperties(host);
        if (Boolean.getBoolean("start.service")) {
            System.out.println("[start] service <- " + intent.getAction() + " " + intent.getExtras());
            host.startService(intent);
        } else {
            System.out.println("[start] activity -> " + intent.getComponent().getShortClassName());
            host.startActivity(intent);
        }
        // Activities already given the sign-in input: each screen gets it once, but a new
        // SignInActivity instance in this start gets it again.
        Set<Activity> signedIn = new HashSet<>();
        String signIn = System.getProperty("start.signin");
        String chatSignIn = System.getProperty("start.chat");
        // Each round first follows the app for start.wait ms (default 0), then gives at most one
        // input. The order is the sign-in screen, then chat sign-in, then the next tap. The start
        // ends on the first round where none applies.
        while (true) {
            for (String step : host.follow(Long.getLong("start.wait", 0))) {
                System.out.println("[step] " + step);
            }
            Activity top = host.top();
            if (signIn != null && top instanceof SignInActivity && !top.isFinishing() && signedIn.add(top)) {
                // Split once, so the password may contain colons.
                String[] input = signIn.split(":", 2);
                System.out.println("[input] sign in as " + input[0]);
                host.signIn(input[0], input[1]);
            } else if (chatSignIn != null && top != null && top.findViewById(R.id.im_sign_in_address) != null) {
                System.out.println("[input] chat sign in as " + chatSignIn.split(":")[0]);
                host.chatSignIn(chatSignIn).forEach(step -> System.out.println("[step] " + step));
                // Given at most once per start; the next start reads the property again.
                chatSignIn = null;
            } else if (!taps.isEmpty()) {
                String tap = taps.remove(0);
                System.out.println("[input] tap " + tap + (host.click(tap) ? "" : ": no such button"));
            } else {
                return;
            }
        }
    }

    private static Intent intentFromProperties(AppHost host) throws ClassNotFoundException {
        Intent intent;
        String activity = System.getProperty("start.activity");
        // start.service wins over start.activity; with neither, the package's launch intent is
        // used.
        if (Boolean.getBoolean("start.service")) {
            intent = new Intent(host.app, AppService.class);
        } else if (activity != null) {
            intent = new Intent(host.app, Class.forName(activity));
        } else {
            intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        }
        if (System.getProperty("start.action") != null) {
            intent.setAction(System.getProperty("start.action"));
        }
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        // Typed like start.pref values, except that numbers become long extras and a value
        // AppHost.enumConstant resolves goes in as that constant. For example,
        // -Dstart.extra.count=5 puts the long 5 under count.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("start.extra.")) {
                String key = name.substring("start.extra.".length());
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Long.parseLong(value));
                } else if (AppHost.enumConstant(value) != null) {
                    intent.putExtra(key, AppHost.enumConstant(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    private static void printText(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A password field shows dots, not its text.
            boolean password = ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod;
            System.out.println("[text] " + (password ? "•••" : ((TextView) view).getText()));
        }
        if (view instanceof WebView) {
            System.out.println("[page] " + ((WebView) view).getUrl());
        }
        // Depth first in child order, so printed lines follow the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
