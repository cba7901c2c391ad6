package com.cysadex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android would (README: "Start"). Without properties it
 * launches the manifest's launcher activity. -Dstart.activity=<class> or -Dstart.service=true
 * (an AppService intent), -Dstart.action, -Dstart.data and -Dstart.extra.<key>=<value> (true/false
 * become booleans, whole numbers longs, an enum constant's full name that constant, the rest
 * strings) describe the intent. AppHost.deviceFromProperties gives what the device holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.deviceFromProperties();
        Intent intent = intentFromProperties(host);
        if (Boolean.getBoolean("start.service")) {
            System.out.println("[start] service <- " + intent.getAction() + " " + intent.getExtras());
            host.startService(intent);
        } else {
            System.out.println("[start] activity -> " + intent.getComponent().getShortClassName());
            host.startActivity(intent);
        }
        for (String step : host.follow()) {
            System.out.println("[step] " + step);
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
        File png = new File(System.getProperty("project.basedir", "."), "target/start-screen.png");
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[png] " + png.getAbsolutePath());
    }

    private static Intent intentFromProperties(AppHost host) throws ClassNotFoundException {
        Intent intent;
        String activity = System.getProperty("start.activity");
        if (Boolean.getBoolean("start.service")) {
            intent = new Intent(host.app, com.cysadex.engine.AppService.class);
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
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("start.extra.")) {
                String key = name.substring("start.extra.".length());
                String value = System.getProperty(name);
                if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Long.parseLong(value));
                } else if (value.matches("([a-z]\\w*\\.)+[A-Z]\\w*\\.[A-Z_]+")) {
                    int dot = value.lastIndexOf('.');
                    intent.putExtra(key, Enum.valueOf((Class) Class.forName(value.substring(0, dot)), value.substring(dot + 1)));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        return intent;
    }

    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[text] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
