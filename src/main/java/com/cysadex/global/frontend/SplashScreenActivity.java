package com.cysadex.global.frontend;

import android.os.Bundle;

import com.cysadex.login.frontend.StartLoginActivity;

/**
 * The launcher activity. It binds AppService and lets StartLoginActivity choose the next screen.
 */
public class SplashScreenActivity extends StartLoginActivity
{
    public SplashScreenActivity()
    {
        super(Type.SPLASHSCREEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        launchNextActivity();
    }
}
