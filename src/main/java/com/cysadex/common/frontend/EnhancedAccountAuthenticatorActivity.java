package com.cysadex.common.frontend;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AccountAuthenticatorActivity on top of AppCompatActivity, so login screens get the support
 * action bar. It answers the AccountAuthenticatorResponse passed in the intent when it finishes:
 * with the result set by setAccountAuthenticatorResult, or "canceled" when none was set.
 * The old showDialog/removeDialog/onCreateDialog come from Activity.
 */
public abstract class EnhancedAccountAuthenticatorActivity extends AppCompatActivity
{
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    private Bundle resultBundle;

    /**
     * Set the result that is to be sent as the result of the request that caused this activity
     * to be launched.
     */
    public final void setAccountAuthenticatorResult(Bundle result)
    {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        accountAuthenticatorResponse =
            getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (accountAuthenticatorResponse != null)
        {
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish()
    {
        if (accountAuthenticatorResponse != null)
        {
            // Send the result bundle back if set, otherwise send an error.
            if (resultBundle != null)
            {
                accountAuthenticatorResponse.onResult(resultBundle);
            }
            else
            {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
