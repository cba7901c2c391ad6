/*
 * Gives each subclass screen a connection to AppService for the life of the activity. It binds on
 * creation and takes the account interface from the service's local binder once connected. It
 * drops that interface when the connection is lost and unbinds on destroy.
 */
package com.cysadex.common.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

/**
 * Base class for screens shown to a logged-in user. It binds to AppService in onCreate, keeps the
 * account interface once connected, and unbinds in onDestroy.
 */
public abstract class LoggedInActivity extends AppCompatActivity implements ServiceConnection
{
    private static final Logger log = new Logger(LoggedInActivity.class);

    protected AccountManagementInterface accountInterface;
    /**
     * Holds the result of bindService, so onDestroy unbinds only a bind that succeeded; unbinding
     * a connection that was never bound throws.
     */
    private boolean serviceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        log.i("Bind to AppService");
        serviceBound = bindService(new Intent(this, AppService.class),
                                   this,
                                   Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        log.i("onServiceConnected: ", className);
        // The cast holds only because AppService runs in this process and returns a binder that
        // implements LocalBinderInterface.
        accountInterface = ((LocalBinderInterface) service).getAccountInterface();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        log.i("onServiceDisconnected: ", className);
        // Subclasses must check for null: the field is also null before the first connection.
        accountInterface = null;
    }

    @Override
    protected void onDestroy()
    {
        if (serviceBound)
        {
            unbindService(this);
            serviceBound = false;
        }
        super.onDestroy();
    }
}
