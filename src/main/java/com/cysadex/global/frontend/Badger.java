/*
 * Keeps the badge on the app icon current by listening for broadcasts about voicemails, missed
 * calls and IM notifications. The constructor and each broadcast call showBadge, which starts an
 * AsyncTask that asks the BadgeNumberChanger for the count off the main thread and hands it to the
 * subclass's setBadgeCount in onPostExecute. The pendingChange flag, runningUpdate and badgeCount
 * are shared between the calling thread and the background task, each guarded by a lock. onDestroy
 * must be called to unregister the receivers.
 */
package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.cysadex.common.MaxMultiLocalBroadcastReceiver;
import com.cysadex.common.Uris;
import com.cysadex.log.Logger;

/**
 * Utility for setting badge information on the application icon.
 * Listens for changes to voicemails, missed calls and IM notifications, asks the
 * BadgeNumberChanger for the new count and reflects it on the icon.
 */
public abstract class Badger
{
    private static final Logger log = new Logger(Badger.class);

    private final String badgeName;

    private final VoicemailsChangedReceiver voicemailsChangedReceiver;
    private final MissedCallsChangedReceiver missedCallsChangedReceiver;
    private final IMNotificationsChangedReceiver imNotificationsChangedReceiver;
    private final BadgeNumberChanger badgeNumberChanger;

    private UpdateBadgeCount runningUpdate;
    private int badgeCount;
    /**
     * True from when a task is started until that task begins its query; while it is set, further
     * changes are ignored because the queued task will read the latest count anyway.
     */
    private boolean pendingChange; // Is there a pending change in the badge count?
    private final Object pendingChangeLock = new Object();
    private final Object badgeCountLock = new Object();

    public Badger(BadgeNumberChanger badgeNumberChanger, String badgeName)
    {
        log.i("Construct badge:", badgeName);

        this.badgeNumberChanger = badgeNumberChanger;
        this.badgeName = badgeName;

        voicemailsChangedReceiver = new VoicemailsChangedReceiver();
        voicemailsChangedReceiver.register();
        missedCallsChangedReceiver = new MissedCallsChangedReceiver();
        missedCallsChangedReceiver.register();
        imNotificationsChangedReceiver = new IMNotificationsChangedReceiver();
        imNotificationsChangedReceiver.register();

        // Runs an initial update so the badge is set before any broadcast arrives.
        updateBadge();
    }

    public void onDestroy()
    {
        // Remove broadcast receivers.
        if (voicemailsChangedReceiver != null)
        {
            voicemailsChangedReceiver.unregister();
        }

        if (missedCallsChangedReceiver != null)
        {
            missedCallsChangedReceiver.unregister();
        }

        if (imNotificationsChangedReceiver != null)
        {
            imNotificationsChangedReceiver.unregister();
        }
    }

    private abstract class UpdateBadgeReceiver extends MaxMultiLocalBroadcastReceiver
    {
        private final String logString;

        UpdateBadgeReceiver(String logString)
        {
            this.logString = logString;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            log.i(logString, " by ", badgeName);
            updateBadge();
        }
    }

    private class VoicemailsChangedReceiver extends UpdateBadgeReceiver
    {
        public VoicemailsChangedReceiver()
        {
            super("Voicemails changed broadcast received");
        }

        @Override
        protected IntentFilter getIntentFilter()
        {
            // With a data scheme and authority in the filter, only broadcasts carrying a content
            // URI with that scheme and authority match; the action alone is not enough.
            IntentFilter intentFilter =
                    new IntentFilter("com.cysadex.cp.Telkomsel_12501.MESSAGES_CHANGED");
            intentFilter.addDataScheme(Uris.CONTENT_URI.getScheme());
            intentFilter.addDataAuthority(Uris.CONTENT_URI.getAuthority(), null);
            return intentFilter;
        }
    }

    private class MissedCallsChangedReceiver extends UpdateBadgeReceiver
    {
        public MissedCallsChangedReceiver()
        {
            super("Missed calls changed broadcast received");
        }

        @Override
        protected IntentFilter getIntentFilter()
        {
            return new IntentFilter("com.cysadex.cp.Telkomsel_12501.NumMissedCallsChanged");
        }
    }

    private class IMNotificationsChangedReceiver extends UpdateBadgeReceiver
    {
        public IMNotificationsChangedReceiver()
        {
            super("IM Notifications changed broadcast received");
        }

        @Override
        protected IntentFilter getIntentFilter()
        {
            return new IntentFilter("com.cysadex.cp.Telkomsel_12501.NumIMNotificationsChanged");
        }
    }

    private void updateBadge()
    {
        showBadge();
    }

    /**
     * Update badge number.
     */
    private void showBadge()
    {
        log.i("Show badge:", badgeName, ", count:", badgeCount);

        // Example: a broadcast starts task T1; after T1 clears pendingChange and begins querying,
        // a second broadcast cancels T1 and starts T2. T1 then sees isCancelled and discards its
        // result, and only T2's count reaches the badge.
        synchronized (pendingChangeLock)
        {
            if (!pendingChange)
            {
                pendingChange = true;

                // Cancel running UpdateBadgeCount as we now need to re-query for the badge count
                if (runningUpdate != null)
                {
                    // cancel(false) lets a query already in progress finish rather than
                    // interrupting it; its result is dropped afterwards.
                    runningUpdate.cancel(false);
                }

                runningUpdate = new UpdateBadgeCount();
                runningUpdate.execute();
            }
        }
    }

    private class UpdateBadgeCount extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized (pendingChangeLock)
            {
                // Clearing the flag before querying lets any change during the query start a fresh
                // task instead of being absorbed into this possibly stale one.
                pendingChange = false;
            }

            int numItems = badgeNumberChanger.getBadgeCount();

            if (!isCancelled())
            {
                synchronized (badgeCountLock)
                {
                    badgeCount = numItems;
                }
            }

            synchronized (pendingChangeLock)
            {
                // A newer task may have replaced this one; its reference stays so it can be
                // cancelled.
                if (runningUpdate == this)
                {
                    runningUpdate = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Get the badge count
            int count;
            synchronized (badgeCountLock)
            {
                count = badgeCount;
            }

            // onPostExecute runs on the main thread and, by AsyncTask rules, not at all for a
            // cancelled task, so a cancelled task never calls setBadgeCount.
            setBadgeCount(count);
        }
    }

    /**
     * Subclasses apply the count to the icon; it is called on the main thread.
     */
    protected abstract void setBadgeCount(int count);
}
