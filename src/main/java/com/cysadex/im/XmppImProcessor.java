package com.cysadex.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

/**
 * The IMProcessor that talks XMPP. The XMPP client is not written yet: until it is, the processor
 * is never logged in, logging out has no connection to close, and every other operation throws.
 */
public class XmppImProcessor implements IMProcessor {
  private static final Logger log = new Logger(XmppImProcessor.class);

  private final EngineContext context;

  public XmppImProcessor(EngineContext context) {
    this.context = context;
  }

  private static UnsupportedOperationException notWritten(String what) {
    return new UnsupportedOperationException("[chat] XMPP " + what + " is not written yet");
  }

  /** Raises the chat connection error; a non-fatal error is retried. */
  public void raiseError(boolean fatal) {
    throw notWritten("error handling");
  }

  @Override
  public boolean isLoggedIn() {
    // No XMPP connection can be made yet, so the processor is never logged in.
    return false;
  }

  @Override
  public void onLogin(Bundle extras) {
    throw notWritten("login");
  }

  @Override
  public void onCompleteLogin(Bundle extras, ResultCallback callback) {
    throw notWritten("login");
  }

  @Override
  public void onIMLogout(boolean reset, boolean removeAccount) {
    log.i("IM logout, reset ", reset, ", remove account ", removeAccount,
          ": no XMPP connection to close");
  }

  @Override
  public void onConnectivityChange() {
    throw notWritten("reconnection");
  }

  @Override
  public void sendPing() {
    throw notWritten("keep-alive ping");
  }

  @Override
  public void ensureConnected(boolean doConnect, ResultCallback callback) {
    throw notWritten("connection");
  }

  @Override
  public void trackCurrentViewedChat(String[] conversationIds) {
    throw notWritten("chat tracking");
  }

  @Override
  public void acknowledgeChatItemsForConversations(String[] conversationIds) {
    throw notWritten("chat acknowledgement");
  }

  @Override
  public void acknowledgeChats() {
    throw notWritten("chat acknowledgement");
  }

  @Override
  public void deleteConversation(String[] conversationIds) {
    throw notWritten("conversation deletion");
  }

  @Override
  public void deleteMessage(String conversationId, long messageId, long fileTransferId) {
    throw notWritten("message deletion");
  }

  @Override
  public void resendMessage(String conversationId, long messageId, ResultCallback callback) {
    throw notWritten("messaging");
  }

  @Override
  public void sendMessage(String[] jids, String conversationId, int sendAs, String text,
                          String attachment, ResultCallback callback) {
    throw notWritten("messaging");
  }

  @Override
  public ChatConnectionResult chatStateChanged(String conversationId, String[] jids,
                                               int chatState) {
    throw notWritten("chat state");
  }

  @Override
  public void queryArchive() {
    throw notWritten("message archive");
  }

  @Override
  public void onIncomingMms(Intent intent) {
    throw notWritten("MMS");
  }

  @Override
  public void onIncomingSipMessage(byte[] message, String responseTarget, String inReplyTo) {
    throw notWritten("SIP SMS");
  }

  @Override
  public void onIncomingNativeSms(SmsMessage[] messages) {
    throw notWritten("native SMS");
  }

  @Override
  public void onSipResponse(String from, String messageId, int statusCode, String reason) {
    throw notWritten("SIP SMS");
  }

  @Override
  public void onNativeResponse(String from, String messageId, int statusCode) {
    throw notWritten("native SMS");
  }

  @Override
  public void onMmsResponse(String contentUri, String filePath, String conversationId,
                            long messageId, int status) {
    throw notWritten("MMS");
  }

  @Override
  public void handleNonRespondingInvitees(String conversationId) {
    throw notWritten("group chat");
  }

  @Override
  public void createGroupChat(String subject, GroupChatCallback callback) {
    throw notWritten("group chat");
  }

  @Override
  public void setGroupChatSubject(String conversationId, String subject,
                                  GroupChatCallback callback) {
    throw notWritten("group chat");
  }

  @Override
  public void inviteGroupChatParticipants(String[] jids, String conversationId,
                                          GroupChatCallback callback) {
    throw notWritten("group chat");
  }

  @Override
  public void leaveGroupChat(String conversationId, GroupChatCallback callback) {
    throw notWritten("group chat");
  }

  @Override
  public void banGroupChatParticipant(String conversationId, String jid,
                                      String participantName) {
    throw notWritten("group chat");
  }

  @Override
  public ChatConnectionResult removeFromRoster(String jid) {
    throw notWritten("roster");
  }

  @Override
  public ChatConnectionResult sendRosterResponse(Bundle extras) {
    throw notWritten("roster");
  }

  @Override
  public ChatConnectionResult addToRoster(Bundle extras) {
    throw notWritten("roster");
  }

  @Override
  public void acknowledgeRosterRequests() {
    throw notWritten("roster");
  }

  @Override
  public ChatConnectionResult sendFileTransfer(Uri fileUri, String jid) {
    throw notWritten("file transfer");
  }

  @Override
  public ChatConnectionResult resendFileTransfer(String jid, long itemId) {
    throw notWritten("file transfer");
  }

  @Override
  public ChatConnectionResult acceptFileTransfer(long itemId) {
    throw notWritten("file transfer");
  }
}
