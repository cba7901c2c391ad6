/*
 * Start screen with two buttons built in code. Sign in hands over to StartLoginActivity's own
 * next-screen logic. Join a meeting opens the meeting join screen through launchActivity.
 * super.onCreate runs before the buttons are made, so the base class has dealt with the starting
 * intent before either button can be pressed.
 */
package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.frontend.JoinMeetingActivity;

/**
 * Lets the user choose between signing in and joining a meeting without an account.
 */
public class LandingPageActivity extends StartLoginActivity
{
    private static final Logger log = new Logger(LandingPageActivity.class);

    public LandingPageActivity()
    {
        // Identifies this screen to StartLoginActivity as the landing page type.
        super(Type.LANDING_PAGE);
    }

    /**
     * The CDAP ID, subscriber and password from a deep link or QR code travel on as the extras
     * StartLoginActivity reads in onCreate.
     */
    public static Intent createIntent(Context context,
                                      String cdapId,
                                      String subscriber,
                                      String password)
    {
        return new Intent(context, LandingPageActivity.class)
            .putExtra(DYNAMIC_LINK_ANDROID_ID_KEY, cdapId)
            .putExtra(DYNAMIC_LINK_SUBSCRIBER_KEY, subscriber)
            .putExtra(DYNAMIC_LINK_PASSWORD_KEY, password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Android requires the base onCreate to run first, and it must also finish before any
        // button can call back into the base class.
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        Button signIn = new Button(this);
        signIn.setText(R.string.landing_page_sign_in);
        signIn.setOnClickListener(v -> {
            log.user("Sign in chosen on landing page");
            launchNextActivity();
        });
        layout.addView(signIn);

        Button joinMeeting = new Button(this);
        joinMeeting.setText(R.string.landing_page_join_meeting);
        joinMeeting.setOnClickListener(v -> {
            log.user("Join a meeting chosen on landing page");
            launchActivity(new Intent(this, JoinMeetingActivity.class));
        });
        layout.addView(joinMeeting);

        // The whole screen is this code-built layout; no layout resource is inflated.
        setContentView(layout);
    }
}
