package com.cysadex.im;

/**
 * The rules of the chat system in use: whether the user may sign out of chat, and how SMS
 * numbers and conversations map onto chat addresses.
 */
public interface IMSystem {
  boolean allowsSignout();

  String smsNumberToJid(String number);

  String conversationIdForJids(String[] jids);
}
