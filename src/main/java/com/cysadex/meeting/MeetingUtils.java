/*
 * Turns meeting links into meeting joins and posts or cancels meeting invitation notifications.
 * getMeetingIdFromIntent parses a VIEW intent's URI into a numeric ID. handleMeetingUrl then
 * either returns to a meeting already running, or ends the current meeting through
 * leaveMeetingToJoinNewIfRequired and continues into launchMeeting. launchMeeting hangs up active
 * calls and then asks AppService to join, or opens JoinMeetingActivity when logged out. All
 * requests to AppService are intent actions, and results come back through ResultReceiver ordinals
 * of MeetingHandler.Result. The static sHelper is shared by every showNotification call and can be
 * swapped with setFactoryHelper and resetFactoryHelper.
 */
package com.cysadex.meeting;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.PhoneNumbers;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.AppService;
import com.cysadex.engine.notifications.HighestPriorityNotificationBuilder;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.frontend.JoinMeetingActivity;
import com.cysadex.pjsip.PJSUA;

import java.util.List;

import org.koin.java.KoinJavaComponent;

public class MeetingUtils {
    /**
     * The two IDs differ, so a notification posted under one is never replaced or cancelled by a
     * NotificationManager call made with the other.
     */
    public static final int NOTIFICATION_OUTGOING_INVITATION = 200;
    public static final int NOTIFICATION_INCOMING_INVITATION = 201;
    /**
     * Static and shared by all callers; showNotification always gets its builder here, so
     * replacing it changes how every later notification is built until resetFactoryHelper runs.
     */
    private static FactoryHelper sHelper = new FactoryHelper(); // a helper for NotificationCompat.Builder construction
    /**
     * Only static members exist, so instances are blocked.
     */
    private MeetingUtils() { }

    private static final Logger log = new Logger(MeetingUtils.class);

    /**
     * @return true if this intent contains a valid meeting number
     */
    public static boolean hasValidMeetingIdFromIntent(Intent intent) {
        // Both a null ID and an empty one count as invalid, though the parser below never returns
        // an empty string because the pattern needs at least one digit.
        String id = getMeetingIdFromIntent(intent);
        return id != null && id.length() > 0;
    }

    /**
     * @return a String containing the meeting number if it can be parsed, or null if not
     */
    public static String getMeetingIdFromIntent(Intent intent) {
        // Stays null unless every check below passes, so callers only need a null test.
        String meetingId = null;

        // Only VIEW intents are parsed; a null intent or any other action yields null without
        // touching the data URI.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri meetingUri = intent.getData();

            // Extract meeting id.
            if (meetingUri != null) {
                String scheme = meetingUri.getScheme();

                if (scheme != null) {
                    // Web links and the branded meeting scheme are accepted alike; any other
                    // scheme, or a URI with no scheme, yields null.
                    if ("http".equals(scheme) ||
                        "https".equals(scheme) ||
                        scheme.equals(KoinJavaComponent.get(BrandingUtils.class).getMeetingScheme())) {

                        String meetingIdString = null;

                        List<String> pathSegments = meetingUri.getPathSegments();

                        // Uri.getQueryParameter throws UnsupportedOperationException on opaque
                        // URIs such as "scheme:123", so those are logged and rejected before any
                        // query lookup.
                        if (meetingUri.isHierarchical()) {
                            meetingIdString = meetingUri.getQueryParameter("confno");

                            if (meetingIdString == null) {
                                // First check for confno, and if that fails, check for j/<id>
                                if (pathSegments != null && pathSegments.size() == 2 && "j".equals(pathSegments.get(0))) {
                                    meetingIdString = pathSegments.get(1);
                                }
                            }

                            // If we found a string, check that it is in the format expected for a meeting ID:
                            if (meetingIdString != null && meetingIdString.matches("\\d+")) {
                                meetingId = meetingIdString;
                            }

                        } else {
                            log.w("Unexpected non-hierarchical URI found :", meetingUri);
                        }
                    }
                }
            }
        }

        return meetingId;
    }

    /**
     * Returns null when there is no account; otherwise it uses the account's display name, falling
     * back to the mailbox number formatted for display.
     */
    private static String getDisplayName(AccountManagementInterface accountManagement) {
        String displayName = null;
        if (accountManagement != null) {
            displayName = accountManagement.getDisplayName();

            if (displayName == null) {
                displayName = KoinJavaComponent.get(PhoneNumbers.class).formatNumberToDisplay(accountManagement.getMailboxNumber());
            }
        }
        return displayName;
    }

    /**
     * @param id ID in string form
     * @return a formatted meeting ID
     */
    public static String formatMeetingId(String id) {
        // The first three characters, then a middle part up to the last four characters but at
        // least to index 6, then the rest. "1234567890" gives 123-456-7890, "12345678901" gives
        // 123-4567-8901 and "123456789" gives 123-456-789. Input shorter than six characters makes
        // substring throw.
        return id.substring(0, 3) + "-" + id.substring(3, Math.max(6, id.length() - 4)) + "-" +
               id.substring(Math.max(6, id.length() - 4), id.length());
    }

    public static String getAppKey() {
        // A configured value under this key takes priority; the branding default is used only when
        // none is set.
        return Constants.getString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Key",
                     KoinJavaComponent.get(BrandingUtils.class).getMeetingAppKey());
    }

    public static String getAppSecret() {
        return Constants.getString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.Secret",
                     KoinJavaComponent.get(BrandingUtils.class).getMeetingAppSecret());
    }

    public static String getVanityUrl() {
        // The configured vanity URL overrides the branding meeting domain.
        String vanityUrl = Constants.getString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.VanityUrl",
                      KoinJavaComponent.get(BrandingUtils.class).getMeetingAppDomain());

        StringBuilder temp = new StringBuilder();

        if (!(vanityUrl.startsWith("http"))) {
            temp.append("https://");
        }

        temp.append(vanityUrl);

        if (!(vanityUrl.endsWith("/"))) {
            temp.append("/");
        }
        return temp.toString();
    }

    /**
     * @return The meeting app domain, or the host of the vanity URL if that
     * overrides the domain.
     */
    public static String getAppDomain() {
        String appDomain = KoinJavaComponent.get(BrandingUtils.class).getMeetingAppDomain();

        String vanityURL = Constants.getString("com.cysadex.cp.Telkomsel_12501.AMeetOptions.VanityUrl",
                                                      appDomain);
        if (!vanityURL.equals(appDomain)) {
            Uri uriFromVanityURL = Uri.parse(vanityURL);
            if (uriFromVanityURL == null) {
                appDomain = null;
            }
            else {
                appDomain = uriFromVanityURL.getHost();
            }
        }

        return appDomain;
    }

    public static void finishTask(Activity activity){
        // Finishes the activity and also removes its task from recents.
        activity.finishAndRemoveTask();
    }


    /**
     * Handles the URI received to join a meeting
     */
    public static void handleMeetingUrl(StartLoginActivity activity, Intent intent,
                                        MeetingInterface meeting, boolean isLoggedIn,
                                        AccountManagementInterface accountManager,
                                        boolean shouldFinishTask)
    {
        // A link for the meeting already in progress brings that meeting back instead of rejoining
        // it; a null ID from an unparsable link is passed through unchanged.
        if (meeting.isInMeeting(getMeetingIdFromIntent(intent))) {
            log.i("Asked to join a meeting we are already in. Return to it.");

            activity.startService(new Intent(activity, AppService.class)
                                          .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.RETURN_TO_MEETING"));

            if (shouldFinishTask) {
                finishTask(activity);
            }
        }
        else {
            // The join is wrapped in a Runnable so that it runs only once any current meeting has
            // ended.
            leaveMeetingToJoinNewIfRequired(activity, meeting, () -> launchMeeting(
                activity, intent, isLoggedIn, accountManager, shouldFinishTask));
        }
    }

    /*
     * If the user is currently in a meeting, end the current meeting and run
     * newMeetingJoinRunnable once it has ended successfully. Otherwise run
     * newMeetingJoinRunnable immediately.
     */
    public static void leaveMeetingToJoinNewIfRequired(Activity activity,
                                                       MeetingInterface meeting,
                                                       Runnable newMeetingJoinRunnable)
    {
        // A null meeting is treated the same as not being in one.
        if (meeting != null && meeting.isInMeeting()) {
            log.i("Leaving existing meeting to join new meeting");

            new ToastDisplayer(activity).showToast(R.string.join_meeting_end_current_meeting,
                                                   Toast.LENGTH_LONG);

            // The receiver travels with the intent, so AppService can report the end result back
            // to this callback.
            activity.startService(new Intent(activity, AppService.class)
                                          .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.END_CURRENT_MEETING")
                                          .putExtra("receiver",
                                                    new ResultReceiver(new Handler())
                                                    {
                                                        @Override
                                                        protected void onReceiveResult(int resultCode, Bundle resultData)
                                                        {
                                                            // resultCode carries the ordinal of a
                                                            // MeetingHandler.Result, so both ends must keep the
                                                            // same enum order.
                                                            MeetingHandler.Result result = MeetingHandler.Result.values()[resultCode];
                                                            if (result.isSuccess()) {
                                                                log.i("Left existing meeting - joining new meeting");

                                                                // Join the new meeting after a short delay
                                                                Handler handler = new Handler(Looper.getMainLooper());
                                                                // The 500 ms delay on the main looper gives the
                                                                // ended meeting time to wind down first. A failed
                                                                // result never runs the Runnable, so the new join is
                                                                // dropped.
                                                                handler.postDelayed(newMeetingJoinRunnable, 500);
                                                            }
                                                        }
                                                    })
                                          );

            // A successful result code runs newMeetingJoinRunnable
        }
        else {
            // Not currently in a meeting, join the new meeting immediately
            newMeetingJoinRunnable.run();
        }
    }

    private static void launchMeeting(StartLoginActivity activity,
                                      Intent launchingIntent,
                                      boolean isLoggedIn,
                                      AccountManagementInterface accountManagement,
                                      boolean shouldFinishTask)
    {
        // Calls are hung up by a service request that is not awaited, so the join below is sent
        // straight away rather than after the calls end.
        if (PJSUA.isActiveCall()) {
            log.i("Active call while joining meeting");
            PJSUA pjsua = PJSUA.getInstanceOrNull();
            if (pjsua != null) {
                // The live call count picks the singular or plural wording of the toast.
                int activeCallCount = pjsua.getActiveCalls().size();
                String message = activity.getResources().getQuantityString(
                    R.plurals.join_meeting_end_current_call, activeCallCount);

                new ToastDisplayer(activity).showToast(message, Toast.LENGTH_LONG);

                Intent intent = new Intent(activity, AppService.class).
                    setAction("com.cysadex.cp.Telkomsel_12501.call.action.HANGUP_ALL_CALLS");
                activity.startService(intent);
            } else {
                log.e("Null PJSUA while attempting end active calls");
            }
        }

        if (isLoggedIn) {
            log.i("URL clicked while logged in");

            // A null result is put into the extra as is when there is no account.
            String displayName = getDisplayName(accountManagement);

            // The service reads the meeting ID, participant name and receiver from these extra
            // keys; the ID is parsed again from the original link.
            Intent joinMeetingIntent = new Intent(activity, AppService.class)
                    .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_NEW_MEETING")
                    .putExtra("meeting id", getMeetingIdFromIntent(launchingIntent))
                    .putExtra("participant name", displayName)
                    .putExtra("receiver",
                              new ResultReceiver(new Handler()) {
                                  @Override
                                  protected void onReceiveResult(int resultCode, Bundle resultData)
                                  {
                                      MeetingHandler.Result result = MeetingHandler.Result.values()[resultCode];
                                      log.i("Got result ", result);

                                      // Only FAILURE_NO_PROCESSOR is shown to the user, as a
                                      // network error; every other result is just logged.
                                      if (result == MeetingHandler.Result.FAILURE_NO_PROCESSOR)
                                      {
                                          new ToastDisplayer(activity)
                                              .showToast(R.string.ERROR_NETWORK_ERROR,
                                                         Toast.LENGTH_LONG);
                                      }
                                  }
                              });
            activity.startService(joinMeetingIntent);

            if (shouldFinishTask) {
                finishTask(activity);
            }
        }
        else {
            // Open a not-logged-in view
            log.i("URL clicked on to load a meeting while not logged in");

            // The original link's data and VIEW action are forwarded, so JoinMeetingActivity can
            // parse the same meeting ID. The flags clear activities above it and reset the task if
            // needed.
            activity.startActivity(new Intent(activity, JoinMeetingActivity.class)
                                           .setData(launchingIntent.getData())
                                           .setAction(Intent.ACTION_VIEW)
                                           .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                           .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                           .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));

            if (shouldFinishTask) {
                finishTask(activity);
            }
        }
    }

    /**
     * Posts an ongoing notification whose tap fires the given activity intent. Incoming
     * invitations also get Reject and Join actions for meetingId and the incoming-call channel.
     */
    public static void showNotification(Context context, int notifyId, String title, String message, Intent intent, boolean isIncomingCall,  String meetingId) {
        log.i("showNotification");
        PendingIntent pi;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder;
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent updates
        // this PendingIntent's extras rather than creating a new one.
        pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs before building so that the incoming-call channel is checked before any
        // notification is posted to it.
        NotificationChannelManager.checkIncomingCallNotificationChannel(context);

        // Other notifications go to the fixed "call_channel" ID.
        String channelId = (isIncomingCall) ? NotificationChannelManager.notificationIncomingCallChannelId : "call_channel";
        builder = sHelper.getNotifCompatBuilder(context, channelId)
                .setSmallIcon(R.drawable.notify_incoming_meeting)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setContentIntent(pi);
        // Add reject and join buttons
        if (isIncomingCall) {

            log.d("add buttons");
            // The reject and join intents differ by action, so they remain separate PendingIntents
            // even though both use request code 0.
            Intent rejectIntent = new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.REJECT_MEETING")
                .putExtra("meeting id", meetingId);

            PendingIntent rejectPendingIntent =
                PendingIntent.getService(context, 0, rejectIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.meeting_cancel_small, context.getString(R.string.meeting_invite_reject ), rejectPendingIntent);

            Intent joinIntent = new Intent(context, AppService.class)
                .setAction("com.cysadex.cp.Telkomsel_12501.meeting.action.JOIN_EXISTING_MEETING")
                .putExtra("meeting id", meetingId);

            PendingIntent joinPendingIntent =
                PendingIntent.getService(context, 0, joinIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(R.drawable.meeting_confirm_small, context.getString(R.string.meeting_invite_join), joinPendingIntent);
            // Make notification highest priority

            HighestPriorityNotificationBuilder.makeNotificationHighestPriority(builder, pi);
        }

        Notification notification = builder.build();
        // If the system service is unavailable, the built notification is quietly not shown.
        if (manager != null) {
            log.i("notify with ID: " + notifyId);
            manager.notify(notifyId, notification);
        }
    }

    public static void cancelNotification(Context context, int notifyId)
    {
        // Like showNotification, a missing NotificationManager skips the request.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager != null)
        {
            log.i("Cancel notify with ID: " + notifyId);
            // Removes whatever was posted under this ID, such as an ongoing invitation shown
            // above.
            manager.cancel(notifyId);
        }
    }

    /**
     * Its package-private method is overridable, so a subclass installed through setFactoryHelper
     * can return a different or prepared builder.
     */
    public static class FactoryHelper {
        NotificationCompat.Builder getNotifCompatBuilder(Context context, String channelId) {
            return new NotificationCompat.Builder(context, channelId);
        }
    }

    /**
     * Replaces the shared builder factory for all later showNotification calls; resetFactoryHelper
     * restores the default.
     */
    public static void setFactoryHelper(FactoryHelper helper) {
        sHelper = helper;
    }

    public static void resetFactoryHelper() {
        sHelper = new FactoryHelper();
    }
}
