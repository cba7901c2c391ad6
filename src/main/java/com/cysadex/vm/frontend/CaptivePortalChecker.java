package com.cysadex.vm.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Run when the user comes back from the captive portal notification. Checks off the main thread
 * whether the Wi-Fi network still holds us in its captive portal: if it does the user is told to
 * sign in to it, otherwise SIP registration is kicked (unless the account is known not to allow
 * VoIP).
 */
public class CaptivePortalChecker extends AsyncTask<Void, Void, Boolean>
{
    private static final Logger log = new Logger(CaptivePortalChecker.class);

    private final Activity activity;
    private final AccountManagementInterface accountInterface;
    private final ToastDisplayer toaster;

    public CaptivePortalChecker(Activity activity,
                                AccountManagementInterface accountInterface,
                                ToastDisplayer toaster)
    {
        this.activity = activity;
        this.accountInterface = accountInterface;
        this.toaster = toaster;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return new CaptivePortalCheck().inPortal();
    }

    @Override
    protected void onPostExecute(Boolean inPortal)
    {
        if (inPortal)
        {
            log.i("Still behind the captive portal");
            toaster.showToast(R.string.captive_portal_still_in_portal, Toast.LENGTH_LONG);
            return;
        }

        log.i("No longer behind the captive portal");
        toaster.showToast(R.string.captive_portal_passed, Toast.LENGTH_SHORT);
        try
        {
            if ((accountInterface == null) || accountInterface.isVoipAllowed())
            {
                activity.startService(new Intent(activity, AppService.class)
                    .setAction("com.cysadex.cp.Telkomsel_12501.call.action.KICK_REGISTER"));
            }
        }
        catch (AccountException e)
        {
            log.w("Unable to tell whether VoIP is allowed: ", e);
        }
    }
}
