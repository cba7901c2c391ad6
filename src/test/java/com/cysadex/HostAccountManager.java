/*
 * Sends AccountManager's addAccount and confirmCredentials to the app's own authenticator service
 * under Robolectric. bindAuthenticator finds that service by the authenticator intent and its XML
 * meta-data, then builds and binds it. start hands the request to the bound service along with a
 * Task. The Task is both the authenticator's response and the future given back to the caller, and
 * it completes when a reply on that response carries no intent to launch. The Handler arguments
 * are not used; callbacks always go to the main looper, and nothing waits for a result.
 */
package com.cysadex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.TimeUnit;

/**
 * The host's AccountManager as Android runs it: addAccount and confirmCredentials go to the
 * authenticator service whose meta-data names the account type, the intent it answers with is
 * started from the calling activity, and the result that screen gives reaches the callback on the
 * main thread. Register with @Config(shadows = HostAccountManager.class).
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * The new Task is passed as the response, so every reply for this request lands in the same
     * object the caller gets back.
     */
    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] features,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(accountType, new Task(activity, callback),
                (authenticator, task) -> authenticator.addAccount(task, accountType, authTokenType, features, options));
    }

    @Implementation
    protected AccountManagerFuture<Bundle> confirmCredentials(Account account, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return start(account.type, new Task(activity, callback),
                (authenticator, task) -> authenticator.confirmCredentials(task, account, options));
    }

    private interface Request {
        void send(IAccountAuthenticator authenticator, Task task) throws Exception;
    }

    /**
     * Binding and sending are both inside the try, so any exception becomes an
     * ERROR_CODE_BAD_ARGUMENTS error on the task. That includes the AuthenticatorException thrown
     * when no service matches. The caller then sees it through getResult and the callback, never
     * as a throw from addAccount or confirmCredentials.
     */
    private static Task start(String accountType, Task task, Request request) {
        try {
            request.send(IAccountAuthenticator.Stub.asInterface(bindAuthenticator(accountType)), task);
        } catch (Exception e) {
            task.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, e.toString());
        }
        return task;
    }

    @SuppressWarnings("unchecked")
    private static IBinder bindAuthenticator(String accountType) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Only the app's own services are queried, and GET_META_DATA is needed for loadXmlMetaData
        // to find the authenticator XML.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        for (ResolveInfo info : pm.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            // A service without that meta-data gives null and is passed over.
            XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);
            // Moves to the root element, whose attributes carry android:accountType.
            while (xml != null && xml.next() != XmlPullParser.START_TAG) {
            }
            // The first matching service in query order is used.
            if (xml != null && accountType.equals(
                    xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))) {
                // The system's account service holds this permission when it calls the authenticator.
                shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                // Each request builds, creates and binds a new service instance, with the same
                // intent the query used.
                return Robolectric.buildService(type, intent).create().get().onBind(intent);
            }
        }
        throw new AuthenticatorException("No authenticator for " + accountType);
    }

    /** One request: the authenticator's response and the caller's future. */
    private static class Task extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
        /**
         * When null, an intent in the reply is not launched: the reply bundle, intent included,
         * becomes the result.
         */
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private Bundle result;
        private Exception error;

        Task(Activity activity, AccountManagerCallback<Bundle> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onResult(Bundle bundle) {
            // With an activity, a bundle holding KEY_INTENT starts that screen and leaves the task
            // pending. Without one, the same bundle falls through and, having no KEY_ERROR_CODE,
            // is stored as the result.
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null && activity != null) {
                activity.startActivity(intent);
            } else if (bundle.containsKey(AccountManager.KEY_ERROR_CODE)) {
                onError(bundle.getInt(AccountManager.KEY_ERROR_CODE), bundle.getString(AccountManager.KEY_ERROR_MESSAGE));
            } else {
                result = bundle;
                done();
            }
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            // getResult's casts rely on this split: ERROR_CODE_CANCELED gives
            // OperationCanceledException, and every other code gives AuthenticatorException.
            error = code == AccountManager.ERROR_CODE_CANCELED
                    ? new OperationCanceledException(message) : new AuthenticatorException(message);
            done();
        }

        private void done() {
            if (callback != null) {
                // Posted, so the callback runs when the main looper works its queue, never inside
                // onResult or onError.
                new Handler(Looper.getMainLooper()).post(() -> callback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // Errors are checked first, so an error wins over a stored result.
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            } else if (error != null) {
                throw (AuthenticatorException) error;
            } else if (result == null) {
                // Called before any reply, this throws instead of waiting.
                throw new IllegalStateException("No result yet; the host does not block");
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // A request ended by ERROR_CODE_CANCELED still reports isCancelled false; only
            // getResult shows the cancel.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return result != null || error != null;
        }
    }
}
