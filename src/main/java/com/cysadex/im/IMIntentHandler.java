/*
 * Turns each intent on the IM looper into work for the shared imProcessor field, chosen by the
 * intent's action. LOGIN, COMPLETE_LOGIN and LOGOUT create, finish and tear down the processor,
 * and LOGOUT clears the field. Other actions reach the processor only while the field is set and
 * the action is not a meeting action. Many of those actions first wait for ensureConnected and do
 * their work in its callback. A caller's optional ResultReceiver extra gets a result either at the
 * end of onHandleIntent or later from a callback, and the sendResult flag decides which.
 */
package com.cysadex.im;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cysadex.common.IntentHandler;
import com.cysadex.common.Intents;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.engine.EngineContext;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

public class IMIntentHandler extends IntentHandler {
  private static final Logger log = new Logger(IMIntentHandler.class);

  /**
   * Supplies the IM looper, creates and destroys the processor, and is the context used for
   * failure toasts.
   */
  private final EngineContext context;

  /**
   * Null until a LOGIN action and set back to null by every logout, so any action can find it
   * empty. Callbacks read it again when they run rather than capturing it.
   */
  private IMProcessor imProcessor;

  /**
   * Hands the IM looper to the base class, which is the looper this handler belongs to.
   */
  public IMIntentHandler(EngineContext context) {
    super(context.getImLooper());
    this.context = context;
  }

  /**
   * Tears down with reset and account removal both false, so onIMLogout is called and the
   * processor is destroyed.
   */
  public void onDestroy() {
    log.i("onDestroy. IM processor is ", imProcessor);
    doIMLogout(false, false);
  }

  /**
   * The result code sent is the enum ordinal, and the bundle is the intent's extras plus "action
   * copy" so one receiver can tell actions apart. The extras can't be null here because the
   * receiver was read from them. Nothing is sent when the intent carries no receiver.
   */
  private void
  sendResultToReceiver(Intent intent, String action, ChatConnectionResult result) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle bundle = intent.getExtras();
      bundle.putString("action copy", action);
      receiver.send(result.ordinal(), bundle);
    }
  }

  /**
   * Same as sendResultToReceiver, but it also passes the conversation id from the group chat
   * callback, for example the id of a newly created group chat.
   */
  private void sendResultToGroupChatReceiver(
      Intent intent, String action, ChatConnectionResult result, String conversationId) {
    ResultReceiver receiver = intent.getParcelableExtra("receiver");
    if (receiver != null) {
      Bundle bundle = intent.getExtras();
      bundle.putString("action copy", action);
      bundle.putString("conversation id", conversationId);
      receiver.send(result.ordinal(), bundle);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent, int startId) {
    final String action = intent.getAction();
    // Stays true for branches that answer right away with the default SUCCESS. Branches that
    // answer from a callback, or never answer, set it false so the receiver is not also sent the
    // default.
    boolean sendResult = true;
    final ChatConnectionResult defaultResult = ChatConnectionResult.SUCCESS;
    log.i("onHandleIntent with action ", action,
          (imProcessor == null) ? " when no IMProcessor" : "");

    // An intent with no action, no processor and IM not enabled and signed in does nothing here,
    // but sendResult is still true, so its receiver still gets SUCCESS.
    if ((action == null) && (imProcessor == null) && !IMHelper.isEnabledAndSignedIn()) {
      log.i("No action or IMProcessor, and IM should not be signed in - ignore");
    } else if ("com.cysadex.cp.Telkomsel_12501.im.action.LOGIN".equals(action)) {
      // Log in
      imProcessor = context.getIMProcessor();
      // onLogin runs only if the processor is not already logged in. A repeated LOGIN just
      // refreshes the field and replies SUCCESS.
      if (!imProcessor.isLoggedIn()) {
        log.i("Got IMProcessor - log in");
        imProcessor.onLogin(intent.getExtras());
      }
    } else if ("com.cysadex.cp.Telkomsel_12501.im.action.COMPLETE_LOGIN".equals(action)) {
      // Without an IM processor there is no login to complete
      if (imProcessor != null) {
        // Complete the login process, after authenticating the user
        // On failure, bad credentials force a logout if the IM system allows signout, and an
        // unreachable XMPP server raises a non-fatal error to retry. Anything else is only logged,
        // and no result is sent for this action.
        imProcessor.onCompleteLogin(intent.getExtras(), result -> {
          if (!result.isSuccess()) {
            // A null IM system skips the forced logout, so a bad-credentials result is then only
            // logged.
            IMSystem sys = IMSystemHolder.getIMSystem();
            if ((sys != null) && sys.allowsSignout() &&
                (result == ChatConnectionResult.ERROR_BAD_CREDENTIALS)) {
              log.i("Auth error on login, so forcing back to logout state");
              // Calls onIMLogout with reset true and also clears imProcessor, so later non-login
              // actions find no processor.
              doIMLogout(true, false);
            } else if ((result == ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER) &&
                       (imProcessor instanceof XmppImProcessor)) {
              log.i("Unable to connect to server, retrying connection");
              ((XmppImProcessor)imProcessor).raiseError(false);
            } else {
              log.i("Failed to sign in.  Result = ", result);
            }
          }
        });
        sendResult = false;
      }
    } else if ("com.cysadex.cp.Telkomsel_12501.im.action.LOGOUT".equals(action)) {
      // Log out
      boolean userSignedOut = intent.getBooleanExtra("user signed out", false);
      // Both flags default to false, so a LOGOUT with no extras matches the teardown done in
      // onDestroy.
      boolean removeAccount = intent.getBooleanExtra("remove account", false);
      // Works even when the field is null, because doIMLogout fetches the processor from the
      // context. The receiver then gets the default SUCCESS.
      doIMLogout(userSignedOut, removeAccount);
      log.i("doIMLogout called from logout action");
    } else if ((imProcessor != null) && (action != null) &&
               (!action.startsWith("com.cysadex.cp.Telkomsel_12501.meeting"))) {
      // Reached only with a processor, a non-null action and no meeting prefix. Any other action,
      // including SEND_MESSAGE while no processor exists, does nothing and replies SUCCESS.
      if (Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) {
        imProcessor.onIncomingMms(intent);
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        imProcessor.onConnectivityChange();
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.WAKE".equals(action)) {
        imProcessor.sendPing();
      } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
        // The first argument is the same doConnect flag used below and is false here. The result
        // comes from the connection callback.
        imProcessor.ensureConnected(
            false, result ->
                sendResultToReceiver(intent, action, result));
        sendResult = false;
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.INFORM_CURRENT_CHAT".equals(action)) {
        // The array is passed as read, null if the extra is missing.
        imProcessor.trackCurrentViewedChat(intent.getStringArrayExtra("conversation ids"));
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.ACK_CHATS".equals(action)) {
        String[] conversations = intent.getStringArrayExtra("conversation ids");
        // Without conversation ids every chat is acknowledged, not just the listed conversations.
        if (conversations != null) {
          imProcessor.acknowledgeChatItemsForConversations(conversations);
        } else {
          imProcessor.acknowledgeChats();
        }
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.ACK_ROSTER_REQUESTS".equals(action)) {
        imProcessor.acknowledgeRosterRequests();
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.DELETE_CONVERSATION".equals(action)) {
        imProcessor.deleteConversation(intent.getStringArrayExtra("conversation ids"));
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.DELETE_MESSAGE".equals(action)) {
        // A missing message id or file transfer id arrives as 0.
        imProcessor.deleteMessage(intent.getStringExtra("conversation id"),
                                  intent.getLongExtra("message id", 0),
                                  intent.getLongExtra("file transfer id", 0));
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.HANDLE_NON_RESPONDING_INVITEES".equals(action)) {
        imProcessor.handleNonRespondingInvitees(intent.getStringExtra("conversation id"));
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.RESEND_MESSAGE".equals(action)) {
        imProcessor.resendMessage(intent.getStringExtra("conversation id"),
                                  intent.getLongExtra("message id", 0),
                                  result -> sendResultToReceiver(intent, action, result));
        sendResult = false;
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.INCOMING_SIP_SMS".equals(action)) {
        imProcessor.onIncomingSipMessage(intent.getByteArrayExtra("sms message"),
                                         intent.getStringExtra("sms response target"),
                                         intent.getStringExtra("sms in reply to"));
      } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) {
        // The platform helper turns the intent's PDUs into SmsMessage objects before they are
        // passed on.
        imProcessor.onIncomingNativeSms(Telephony.Sms.Intents.getMessagesFromIntent(intent));
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.ON_SIP_RESPONSE".equals(action)) {
        // A missing status code arrives as -1, which can't be mistaken for a real status.
        imProcessor.onSipResponse(
          intent.getStringExtra("sms from"),
          intent.getStringExtra("message id"),
          intent.getIntExtra("sms status code", -1),
          intent.getStringExtra("sms status reason"));
      } else if ("com.cysadex.cp.Telkomsel_12501.im.action.ON_NATIVE_SENT".equals(action)) {
        imProcessor.onNativeResponse(
          intent.getStringExtra("sms from"),
          intent.getStringExtra("message id"),
          intent.getIntExtra("sms status code", -1));
      } else if ("com.klinker.android.messaging.MMS_SENT".equals(action)) { 
        // A sent-MMS broadcast. A missing message id arrives as 0 and a missing status as -1.
        imProcessor.onMmsResponse(
          intent.getStringExtra("content_uri"),
          intent.getStringExtra("file_path"),
          intent.getStringExtra("conversation id"),
          intent.getLongExtra("message id", 0),
          intent.getIntExtra("mms status code", -1));
      } else {
        // Every remaining action waits for ensureConnected. doConnect is false only for
        // CHAT_STATE_CHANGED and QUERY_ARCHIVE, and that also suppresses the failure toast. For
        // example, CHAT_STATE_CHANGED while offline sends its error result without a toast.
        boolean doConnect = (!"com.cysadex.cp.Telkomsel_12501.im.action.CHAT_STATE_CHANGED".equals(action) &&
                             !"com.cysadex.cp.Telkomsel_12501.im.action.QUERY_ARCHIVE".equals(action));
        imProcessor.ensureConnected(
          doConnect, result -> {
            // Read at callback time because a logout may have cleared the field since the request.
            // In that case the caller gets ERROR_NO_SERVICE.
            IMProcessor processor = imProcessor;
            // Actions whose processor call takes its own callback clear this and reply from there.
            // Synchronous actions overwrite result and it is sent at the end.
            boolean sendCallbackResult = true;
            if (processor == null) {
              log.w("Ensure connected call completed for action ", action,
                    " but no IM processor");
              result = ChatConnectionResult.ERROR_NO_SERVICE;
            } else if (result.isSuccess()) {
              // Actions run only after a successful connection. On failure the connection error
              // itself is sent back.
              if ("com.cysadex.cp.Telkomsel_12501.im.action.SEND_MESSAGE".equals(action)) {
                processor.sendMessage(intent.getStringArrayExtra("remote jids"),
                                      intent.getStringExtra("conversation id"),
                                      intent.getIntExtra("send_as", -1),
                                      intent.getStringExtra(Intent.EXTRA_TEXT),
                                      intent.getStringExtra("attachment"),
                                      messageResult -> sendResultToReceiver(intent,
                                                                   action,
                                                                   messageResult));
                sendCallbackResult = false;
              } else if (TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
                // The data URI lists comma-separated numbers. For example, "smsto:5551,5552" gives
                // the numbers "5551" and "5552", two JIDs from smsNumberToJid, and one
                // conversation id for both.
                Uri uri = intent.getData();
                log.d("uri: ", uri);
                String concatenatedNumbers = uri.getSchemeSpecificPart();
                String[] numbers = concatenatedNumbers.split(",");
                String[] jids = new String[numbers.length];
                IMSystem imSystem = IMSystemHolder.getIMSystem();
                for (int i = 0; i < numbers.length; ++i) {
                  jids[i] = imSystem.smsNumberToJid(numbers[i]);
                  log.d("Sending to number: ", numbers[i], " with jid: ", jids[i]);
                }
                String conversationId = imSystem.conversationIdForJids(jids);
                // send_as is SMS for sms and smsto schemes and MMS for any other scheme.
                int sendAs = uri.getScheme().startsWith("sms") ? Intents.SEND_AS_SMS : Intents.SEND_AS_MMS;
                processor.sendMessage(jids,
                                      conversationId,
                                      sendAs,
                                      intent.getStringExtra(Intent.EXTRA_TEXT),
                                      null,
                                      messageResult -> sendResultToReceiver(intent,
                                                                   action,
                                                                   messageResult));
                sendCallbackResult = false;
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.CREATE_GROUP_CHAT".equals(action)) {
                processor.createGroupChat(intent.getStringExtra("subject"),
                                          (groupChatResult, conversationId) ->
                                          sendResultToGroupChatReceiver(intent, action,
                                                                 groupChatResult, conversationId));
                sendCallbackResult = false;
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.SET_GROUP_CHAT_SUBJECT".equals(action)) {
                processor.setGroupChatSubject(intent.getStringExtra("conversation id"),
                                              intent.getStringExtra("subject"),
                                              (groupChatResult, conversationId) ->
                                              sendResultToGroupChatReceiver(intent, action,
                                                                 groupChatResult, conversationId));
                sendCallbackResult = false;
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.INVITE_GROUP_CHAT_PARTICIPANTS".equals(action)) {
                processor.inviteGroupChatParticipants(intent.getStringArrayExtra("remote jids"),
                                                      intent.getStringExtra("conversation id"),
                                                      (groupChatResult, conversationId) ->
                                                      sendResultToGroupChatReceiver(intent, action,
                                                                         groupChatResult, conversationId));
                sendCallbackResult = false;
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.LEAVE_GROUP_CHAT".equals(action)) {
                processor.leaveGroupChat(intent.getStringExtra("conversation id"),
                                         (groupChatResult, conversationId) ->
                                         sendResultToGroupChatReceiver(intent, action,
                                                                groupChatResult, conversationId));
                sendCallbackResult = false;
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.CHAT_STATE_CHANGED".equals(action)) {
                // The processor's return value replaces the connection result, and that value is
                // what the receiver gets.
                result = processor.chatStateChanged(intent.getStringExtra("conversation id"),
                                                    intent.getStringArrayExtra("remote jids"),
                                                    intent.getIntExtra("chat state", 0));
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.REMOVE_FROM_ROSTER".equals(action)) {
                result = processor.removeFromRoster(intent.getStringExtra("remote jid"));
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.SEND_ROSTER_RESPONSE".equals(action)) {
                result = processor.sendRosterResponse(intent.getExtras());
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.ADD_TO_ROSTER".equals(action)) {
                result = processor.addToRoster(intent.getExtras());
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.SEND_FILE".equals(action)) {
                result = processor.sendFileTransfer(intent.getParcelableExtra("file uri"),
                                                    intent.getStringExtra("remote jid"));
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.RESEND_FILE".equals(action)) {
                result = processor.resendFileTransfer(intent.getStringExtra("remote jid"),
                                                      intent.getLongExtra("item id", 0));
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.RECEIVE_FILE".equals(action)) {
                result = processor.acceptFileTransfer(intent.getLongExtra("item id", 0));
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.QUERY_ARCHIVE".equals(action)) {
                // queryArchive and banGroupChatParticipant return nothing, so the receiver gets
                // the successful connection result.
                processor.queryArchive();
              } else if ("com.cysadex.cp.Telkomsel_12501.im.action.BAN_GROUP_CHAT_PARTICIPANT".equals(action)) {
                processor.banGroupChatParticipant(intent.getStringExtra("conversation id"),
                                                  intent.getStringExtra("remote jid"),
                                                  intent.getStringExtra("participant name"));
              }
            } else {
              // Only actions that asked to connect show a toast. The error result is sent in
              // either case.
              if (doConnect) {
                // Something went wrong, so display a toast
                new ToastDisplayer(context).showToast(
                  result.getLoggedInErrorResId(), Toast.LENGTH_LONG);
              }
            }
            // Runs on every path except the callback-based actions, so each intent gets at most
            // one result.
            if (sendCallbackResult) {
              sendResultToReceiver(intent, action, result);
            }
          });
        // The callback above owns the reply, so the default SUCCESS is not sent.
        sendResult = false;
      }
    }
    // Here action may be null, for example in the ignored case, and "action copy" then holds null.
    if (sendResult) {
      sendResultToReceiver(intent, action, defaultResult);
    }
  }

  /**
   * Always fetches the processor from the context instead of trusting the field, so logout works
   * even when imProcessor is null. onIMLogout must run before destroyIMProcessor, and clearing the
   * field makes later actions skip the processor branch.
   */
  private void doIMLogout(boolean reset, boolean removeAccount) {
    log.i("doIM Logout called");
    imProcessor = context.getIMProcessor();
    imProcessor.onIMLogout(reset, removeAccount);
    context.destroyIMProcessor();
    imProcessor = null;
  }
}
