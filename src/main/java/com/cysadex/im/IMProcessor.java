package com.cysadex.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * The chat engine that IMIntentHandler drives on the IM looper. Operations that finish later
 * report through a callback; the others return their result or nothing.
 */
public interface IMProcessor {
  /** Gets the result of an operation that finishes later. */
  interface ResultCallback {
    void onResult(ChatConnectionResult result);
  }

  /** Gets the result of a group chat operation, with the conversation it concerns. */
  interface GroupChatCallback {
    void onResult(ChatConnectionResult result, String conversationId);
  }

  // Login, logout and the connection
  boolean isLoggedIn();

  void onLogin(Bundle extras);

  void onCompleteLogin(Bundle extras, ResultCallback callback);

  void onIMLogout(boolean reset, boolean removeAccount);

  void onConnectivityChange();

  void sendPing();

  void ensureConnected(boolean doConnect, ResultCallback callback);

  // Chats and messages
  void trackCurrentViewedChat(String[] conversationIds);

  void acknowledgeChatItemsForConversations(String[] conversationIds);

  void acknowledgeChats();

  void deleteConversation(String[] conversationIds);

  void deleteMessage(String conversationId, long messageId, long fileTransferId);

  void resendMessage(String conversationId, long messageId, ResultCallback callback);

  void sendMessage(String[] jids, String conversationId, int sendAs, String text,
                   String attachment, ResultCallback callback);

  ChatConnectionResult chatStateChanged(String conversationId, String[] jids, int chatState);

  void queryArchive();

  // Incoming SMS and MMS, and delivery reports
  void onIncomingMms(Intent intent);

  void onIncomingSipMessage(byte[] message, String responseTarget, String inReplyTo);

  void onIncomingNativeSms(SmsMessage[] messages);

  void onSipResponse(String from, String messageId, int statusCode, String reason);

  void onNativeResponse(String from, String messageId, int statusCode);

  void onMmsResponse(String contentUri, String filePath, String conversationId, long messageId,
                     int status);

  // Group chats
  void handleNonRespondingInvitees(String conversationId);

  void createGroupChat(String subject, GroupChatCallback callback);

  void setGroupChatSubject(String conversationId, String subject, GroupChatCallback callback);

  void inviteGroupChatParticipants(String[] jids, String conversationId,
                                   GroupChatCallback callback);

  void leaveGroupChat(String conversationId, GroupChatCallback callback);

  void banGroupChatParticipant(String conversationId, String jid, String participantName);

  // Roster and file transfer
  ChatConnectionResult removeFromRoster(String jid);

  ChatConnectionResult sendRosterResponse(Bundle extras);

  ChatConnectionResult addToRoster(Bundle extras);

  void acknowledgeRosterRequests();

  ChatConnectionResult sendFileTransfer(Uri fileUri, String jid);

  ChatConnectionResult resendFileTransfer(String jid, long itemId);

  ChatConnectionResult acceptFileTransfer(long itemId);
}
