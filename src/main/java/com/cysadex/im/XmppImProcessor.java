/*
 * Implements the chat engine over one XMPP connection, with a local SQLite store of messages and
 * group chat rooms. A login goes through the COMPLETE_LOGIN command to connect(), which builds the
 * connection from the stored IM address, password and optional server setting, attaches every
 * listener and, when the connection later fails, schedules a retry through raiseError. Incoming
 * chat, room messages, file offers and SMS or MMS arrivals are written into the messages table by
 * store(). Outgoing text is stored first as sending and then sent by row id in send(); its status
 * later moves to sent or failed from SMS reports, SIP or native responses, or a transfer watcher
 * thread. Smack callbacks that touch the store or the maps are posted to the IM looper handler;
 * the roster request set is filled on Smack's thread and is concurrent. Each change to read state
 * refreshes the unread badge count.
 */
package com.cysadex.im;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.Intents;
import com.cysadex.engine.AppService;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.AppBadger;
import com.cysadex.log.Logger;
import com.cysadex.meeting.MeetingProcessor;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.packet.id.StandardStanzaIdSource;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.ping.PingManager;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IMProcessor that talks XMPP (Smack) to the chat server in the settings, and keeps the
 * conversations and messages in a SQLite store. It runs on the engine's IM looper; what Smack
 * delivers on its own threads is posted there.
 */
public class XmppImProcessor implements IMProcessor {
  private static final Logger log = new Logger(XmppImProcessor.class);

  /** The chat server, "host" or "host:port"; when empty, the IM address's domain is used. */
  public static final String PREF_XMPP_SERVER = "com.cysadex.cp.Telkomsel_12501.XmppServer";

  /**
   * Private broadcast action carried by the PendingIntent of each SMS sent; smsSentReceiver turns
   * it into an ON_NATIVE_SENT engine command.
   */
  private static final String ACTION_SMS_SENT = "com.cysadex.cp.Telkomsel_12501.im.SMS_SENT";
  /**
   * Delay before COMPLETE_LOGIN runs again after a connection error or an unanswered ping: 30
   * seconds.
   */
  private static final long RETRY_DELAY_MS = 30000;
  /**
   * Values of the messages table's status column. Outgoing rows start at SENDING and move to SENT
   * or FAILED; incoming rows are stored as RECEIVED, and an accepted file ends at RECEIVED again
   * when its transfer completes.
   */
  private static final int STATUS_SENDING = 0;
  private static final int STATUS_SENT = 1;
  private static final int STATUS_FAILED = 2;
  private static final int STATUS_RECEIVED = 3;

  /** SMS parties are "<number>@sms"; a conversation's id is its addresses, sorted, joined by commas. */
  private static final IMSystem SYSTEM = new IMSystem() {
    @Override
    public boolean allowsSignout() {
      return true;
    }

    @Override
    public String smsNumberToJid(String number) {
      // normalizeNumber drops formatting characters, so "+1 (555) 010-0000" becomes
      // "+15550100000@sms".
      return PhoneNumberUtils.normalizeNumber(number) + "@sms";
    }

    @Override
    public String conversationIdForJids(String[] jids) {
      // Lowercasing before sorting makes the id independent of case and order: {"Bob@x",
      // "alice@x"} gives "alice@x,bob@x". A single address gives that address in lower case.
      String[] ids = new String[jids.length];
      for (int i = 0; i < jids.length; i++) {
        ids[i] = jids[i].toLowerCase(Locale.ROOT);
      }
      Arrays.sort(ids);
      return TextUtils.join(",", ids);
    }
  };

  static {
    // The chat server need not offer a SOCKS5 proxy: files go in-band.
    FileTransferNegotiator.IBB_ONLY = true;
  }

  private final EngineContext context;
  /**
   * Handler on the engine's IM looper; Smack callbacks post their work here so the database and
   * the plain maps are used from that one thread.
   */
  private final Handler handler;
  private final IMKeepaliveTimer keepaliveTimer;
  private final SQLiteDatabase db;
  /**
   * Volatile, so a connection set or cleared on one thread is seen by reads on Smack's threads; it
   * holds only a connection that finished login, or null.
   */
  private volatile XMPPTCPConnection connection;
  /**
   * Set only by a successful connect() and cleared only by onIMLogout, so it stays true across
   * connection losses and they lead to retries.
   */
  private boolean loggedIn;
  /**
   * Replaced as a whole by trackCurrentViewedChat; store() marks incoming messages of these
   * conversations read at once.
   */
  private Set<String> viewedConversations = Collections.emptySet();
  /** Addresses that asked to be on the roster, until answered */
  private final Set<String> rosterRequests = ConcurrentHashMap.newKeySet();
  /** Group chat invitees by conversation, until they are seen in the room */
  private final Map<String, Set<String>> invitees = new HashMap<>();
  /** Incoming file offers by item id, until accepted */
  private final Map<Long, FileTransferRequest> fileRequests = new HashMap<>();

  /**
   * Registered in the constructor and unregistered in onIMLogout.
   */
  private final BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context receiverContext, Intent intent) {
      // The SMS sent report reaches the engine as ON_NATIVE_SENT, with the SMS result code.
      context.startService(new Intent(context, AppService.class)
                             .setAction("com.cysadex.cp.Telkomsel_12501.im.action.ON_NATIVE_SENT")
                             .putExtras(intent)
                             .putExtra("sms status code", getResultCode()));
    }
  };

  /**
   * Construction opens the database, registers the SMS report receiver and publishes SYSTEM, after
   * which IMSystemHolder no longer returns null.
   */
  public XmppImProcessor(EngineContext context) {
    this.context = context;
    handler = new Handler(context.getImLooper());
    keepaliveTimer = new IMKeepaliveTimer(context);
    // Version 1 with an empty onUpgrade; onCreate runs only the first time chat.db is created.
    db = new SQLiteOpenHelper(context, "chat.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // stanza_id lets isStored find duplicates, status holds a STATUS_* value, send_as holds
        // the Intents SEND_AS_* value that send() dispatches on, and read = 0 rows make up the
        // unread count.
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                   + " jid TEXT, body TEXT, file TEXT, incoming INTEGER, read INTEGER, status INTEGER,"
                   + " send_as INTEGER, time INTEGER, stanza_id TEXT)");
        // Conversation ids that are rooms; isGroupChat reads it to route outgoing text to the
        // room.
        db.execSQL("CREATE TABLE group_chats (id TEXT PRIMARY KEY)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    }.getWritableDatabase();
    context.registerReceiver(smsSentReceiver, new IntentFilter(ACTION_SMS_SENT));
    IMSystemHolder.setIMSystem(SYSTEM);
  }

  /** Raises the chat connection error, which retries the login later; no caller raises a fatal one. */
  public void raiseError(boolean fatal) {
    log.i("Chat connection error, retrying in ", RETRY_DELAY_MS, " ms");
    // Schedules COMPLETE_LOGIN after RETRY_DELAY_MS through the service; onIMLogout cancels a
    // pending one built by the same method.
    context.getService().onDelayedStartCommand(completeLogin(), 0, RETRY_DELAY_MS);
  }

  /** COMPLETE_LOGIN connects with the stored address and password; IMIntentHandler acts on its result. */
  private Intent completeLogin() {
    // Built fresh for the immediate login, the delayed retry and its cancellation, each with the
    // same action.
    return new Intent(context, AppService.class)
        .setAction("com.cysadex.cp.Telkomsel_12501.im.action.COMPLETE_LOGIN");
  }

  @Override
  public boolean isLoggedIn() {
    return loggedIn;
  }

  @Override
  public void onLogin(Bundle extras) {
    // Without a stored address there is nothing to sign in with, so the signed-out flag is left
    // unchanged.
    if (TextUtils.isEmpty(Constants.getString(Constants.PREF_IM_ADDRESS))) {
      log.w("No IM address stored, so no chat login");
      return;
    }
    // Cleared before the login starts; onIMLogout with reset sets it again.
    Constants.putBoolean(Constants.PREF_IM_SIGNED_OUT, false);
    context.startService(completeLogin());
  }

  /** Connects, and tells the result to the chat sign-in as ACTION_CHAT_LOGIN_RESULT with the ordinal as EXTRA_RESPONSE. */
  @Override
  public void onCompleteLogin(Bundle extras, ResultCallback callback) {
    // connect() returns SUCCESS at once for an authenticated connection, so a repeated
    // COMPLETE_LOGIN does not reconnect.
    ChatConnectionResult result = connect();
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent(Intents.ACTION_CHAT_LOGIN_RESULT).putExtra(Intents.EXTRA_RESPONSE, result.ordinal()));
    callback.onResult(result);
  }

  private ChatConnectionResult connect() {
    // Local copy of the volatile field, so the null check and isAuthenticated() look at the same
    // object.
    XMPPTCPConnection current = connection;
    if (current != null && current.isAuthenticated()) {
      return ChatConnectionResult.SUCCESS;
    }
    // Any earlier, unauthenticated connection is closed and the keepalive timer stopped before a
    // new one is built, so no two connections are kept.
    disconnect();
    String address = Constants.getString(Constants.PREF_IM_ADDRESS);
    // The address is gone, for example after onIMLogout removed the account.
    if (TextUtils.isEmpty(address)) {
      return ChatConnectionResult.ERROR_NO_SERVICE;
    }
    XMPPTCPConnection conn = null;
    try {
      EntityBareJid jid = JidCreate.entityBareFrom(address);
      // TLS is required unless the preference disables it, in which case no encryption is used at
      // all.
      XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
          .setUsernameAndPassword(jid.getLocalpart(), Constants.getString(Constants.PREF_IM_PASSWORD))
          .setXmppDomain(jid.asDomainBareJid())
          .setSecurityMode(Constants.getBoolean(Constants.PREF_CDAP_IM_TLS_DISABLED, false)
                           ? ConnectionConfiguration.SecurityMode.disabled
                           : ConnectionConfiguration.SecurityMode.required);
      String server = Constants.getString(PREF_XMPP_SERVER);
      if (!TextUtils.isEmpty(server)) {
        // "chat.example.org:5223" sets the host and port 5223; a bare host keeps the library's
        // default port; a non-numeric port throws NumberFormatException, which ends as
        // ERROR_UNABLE_TO_CONTACT_SERVER.
        String[] hostPort = server.split(":");
        config.setHostAddressByNameOrIp(hostPort[0]);
        if (hostPort.length > 1) {
          config.setPort(Integer.parseInt(hostPort[1]));
        }
      }
      conn = new XMPPTCPConnection(config.build());
      // Listeners go on before login, which brings the messages stored while offline.
      listen(conn);
      // Both calls throw on failure, and the field is set only after both succeed.
      conn.connect().login();
      connection = conn;
      loggedIn = true;
      Constants.putString(Constants.PREF_LAST_LOGGED_IN_IM_ADDRESS, address);
      // Starts the keepalive pings that later call sendPing.
      keepaliveTimer.onConnected(true);
      log.i("Signed in to chat as ", address);
      return ChatConnectionResult.SUCCESS;
    } catch (SASLErrorException | XmppStringprepException e) {
      log.w("Chat refused the IM address or password: ", e);
      if (conn != null) {
        conn.disconnect();
      }
      return ChatConnectionResult.ERROR_BAD_CREDENTIALS;
    } catch (Exception e) {
      log.w("Unable to contact the chat server: ", e);
      if (conn != null) {
        conn.disconnect();
      }
      return ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER;
    }
  }

  /**
   * Registers every listener on the new connection; each callback that stores or reads state hops
   * to the IM looper through handler.
   */
  private void listen(XMPPTCPConnection conn) {
    conn.addConnectionListener(new ConnectionListener() {
      @Override
      public void connectionClosedOnError(Exception e) {
        log.w("Chat connection lost: ", e);
        // loggedIn is read on the IM looper, after a logout has cleared it, so a close that
        // follows a logout schedules no retry.
        handler.post(() -> {
          keepaliveTimer.onConnected(false);
          if (loggedIn) {
            raiseError(false);
          }
        });
      }
    });
    // One-to-one messages; from is the sender's bare address.
    ChatManager.getInstanceFor(conn).addIncomingListener(
        (from, message, chat) -> handler.post(() -> onIncoming(from.toString(), message, false)));
    // Room messages arrive through a stanza listener filtered to the groupchat type and reach
    // onIncoming with no sender and groupChat true.
    conn.addAsyncStanzaListener(stanza -> handler.post(() -> onIncoming(null, (Message) stanza, true)),
                                MessageTypeFilter.GROUPCHAT);
    Roster roster = Roster.getInstanceFor(conn);
    // Manual mode leaves each subscription request unanswered; returning null from the listener
    // keeps it pending until sendRosterResponse answers it.
    roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
    roster.addSubscribeListener((from, presence) -> {
      log.i("Roster request from ", from);
      // Runs on Smack's thread, which is why rosterRequests is a concurrent set.
      rosterRequests.add(from.asBareJid().toString());
      return null;
    });
    // An invitation is accepted at once: the room is joined under our nickname and recorded in
    // group_chats. A failure is only logged through attempt and failure.
    MultiUserChatManager.getInstanceFor(conn).addInvitationListener(
        (c, muc, inviter, reason, password, message, invitation) -> handler.post(() -> attempt(() -> {
          muc.join(nickname(conn()));
          addGroupChat(muc.getRoom().toString());
          log.i("Joined group chat ", muc.getRoom(), " on invitation from ", inviter);
        })));
    // A file offer is stored as an incoming item whose body is the file name and whose stanza id
    // is the stream id; the request is kept under the new row id for acceptFileTransfer.
    FileTransferManager.getInstanceFor(conn).addFileTransferListener(request -> handler.post(() -> {
      String from = request.getRequestor().asBareJid().toString();
      fileRequests.put(store(from, from, request.getFileName(), null, Intents.SEND_AS_INDIVIDUAL_IM,
                             true, request.getStreamID()), request);
    }));
  }

  private void onIncoming(String from, Message message, boolean groupChat) {
    String conversationId = message.getFrom().asBareJid().toString();
    if (groupChat) {
      // A room reflects our own messages, and sends its subject and history without our nickname.
      EntityFullJid occupant = message.getFrom().asEntityFullJidIfPossible();
      XMPPTCPConnection conn = connection;
      if (occupant == null || conn == null ||
          occupant.getResourcepart().toString().equals(conn.getUser().getLocalpart().toString())) {
        return;
      }
      from = occupant.toString();
    }
    String body = message.getBody();
    // Messages without a body are ignored, and so is a stanza id already in the store, for example
    // one already fetched from the archive.
    if (body == null || isStored(message.getStanzaId())) {
      return;
    }
    MeetingProcessor meetings = context.getMeetingProcessor();
    // Messages the meeting processor takes are not stored.
    if (meetings != null && meetings.onIncomingChatMessage(from, body)) {
      log.i("Meeting message from ", from);
      return;
    }
    store(conversationId, from, body, null,
          groupChat ? Intents.SEND_AS_GROUP_CHAT : Intents.SEND_AS_INDIVIDUAL_IM, true, message.getStanzaId());
  }

  @Override
  public void onIMLogout(boolean reset, boolean removeAccount) {
    log.i("IM logout, reset ", reset, ", remove account ", removeAccount);
    // Cleared first, so a connection close caused by the disconnect below schedules no retry, and
    // any pending retry is cancelled before closing.
    loggedIn = false;
    context.getService().cancelDelayedStartCommand(completeLogin());
    disconnect();
    context.unregisterReceiver(smsSentReceiver);
    // With reset, the signed-out flag stays set until onLogin clears it.
    if (reset) {
      Constants.putBoolean(Constants.PREF_IM_SIGNED_OUT, true);
    }
    // Removing the account empties both tables and the stored credentials; the recount then
    // publishes zero unread.
    if (removeAccount) {
      db.delete("messages", null, null);
      db.delete("group_chats", null, null);
      Constants.remove(Constants.PREF_IM_ADDRESS);
      Constants.remove(Constants.PREF_IM_PASSWORD);
      updateUnreadCount();
    }
  }

  private void disconnect() {
    XMPPTCPConnection conn = connection;
    // The field is cleared before closing, so conn() fails at once while and after the old
    // connection closes.
    connection = null;
    if (conn != null) {
      conn.disconnect();
    }
    keepaliveTimer.onConnected(false);
  }

  @Override
  public void onConnectivityChange() {
    // Only while signed in; a failed reconnect schedules a retry.
    if (loggedIn && !connect().isSuccess()) {
      raiseError(false);
    }
  }

  @Override
  public void sendPing() {
    boolean answered = false;
    try {
      // Without a connection, conn() throws and the ping counts as not answered.
      answered = PingManager.getInstanceFor(conn()).pingMyServer(false);
    } catch (Exception e) {
      failure(e);
    }
    log.i("Keep-alive ping ", answered ? "answered" : "not answered");
    // An answer schedules the next ping; no answer while signed in drops the connection and
    // schedules a retry; no answer while signed out does nothing more.
    if (answered) {
      keepaliveTimer.scheduleTimer();
    } else if (loggedIn) {
      disconnect();
      raiseError(false);
    }
  }

  @Override
  public void ensureConnected(boolean doConnect, ResultCallback callback) {
    // With doConnect false only the current state is checked: SUCCESS when authenticated,
    // otherwise ERROR_UNABLE_TO_CONTACT_SERVER from conn()'s NotConnectedException.
    callback.onResult(doConnect ? connect() : attempt(this::conn));
  }

  @Override
  public void trackCurrentViewedChat(String[] conversationIds) {
    // Null clears the set, so every later incoming message is stored unread.
    viewedConversations = (conversationIds == null)
        ? Collections.emptySet() : new HashSet<>(Arrays.asList(conversationIds));
  }

  @Override
  public void acknowledgeChatItemsForConversations(String[] conversationIds) {
    for (String conversationId : conversationIds) {
      // Updates every row of the conversation, so the logged count includes rows that were already
      // read.
      log.i("Marked read ", db.update("messages", read(), "conversation_id = ?", new String[] {conversationId}),
            " messages in ", conversationId);
    }
    updateUnreadCount();
  }

  @Override
  public void acknowledgeChats() {
    log.i("Marked read ", db.update("messages", read(), "read = 0", null), " messages");
    updateUnreadCount();
  }

  private static ContentValues read() {
    ContentValues values = new ContentValues();
    values.put("read", 1);
    return values;
  }

  @Override
  public void deleteConversation(String[] conversationIds) {
    for (String conversationId : conversationIds) {
      log.i("Deleted conversation ", conversationId, " with ",
            db.delete("messages", "conversation_id = ?", new String[] {conversationId}), " messages");
      // The room record goes too, so a later send to this id is no longer routed to the room.
      db.delete("group_chats", "id = ?", new String[] {conversationId});
    }
    updateUnreadCount();
  }

  @Override
  public void deleteMessage(String conversationId, long messageId, long fileTransferId) {
    // Removes the message and its file transfer item in one statement, only within the given
    // conversation; an id that matches no row, such as -1, removes nothing.
    log.i("Deleted ", db.delete("messages", "conversation_id = ? AND _id IN (?, ?)",
        new String[] {conversationId, String.valueOf(messageId), String.valueOf(fileTransferId)}),
          " items of conversation ", conversationId);
    updateUnreadCount();
  }

  @Override
  public void resendMessage(String conversationId, long messageId, ResultCallback callback) {
    callback.onResult(send(messageId));
  }

  @Override
  public void sendMessage(String[] jids, String conversationId, int sendAs, String text,
                          String attachment, ResultCallback callback) {
    // Without an id the conversation follows from the addresses; without addresses the recipients
    // fall back to the id, which for a non-room conversation is the comma-joined address list that
    // the splits below take apart.
    String conversation = (conversationId != null) ? conversationId : SYSTEM.conversationIdForJids(jids);
    String recipients = (jids != null) ? TextUtils.join(",", jids) : conversation;
    // Values outside SEND_AS_INDIVIDUAL_IM to SEND_AS_MMS count as not decided.
    if (sendAs < Intents.SEND_AS_INDIVIDUAL_IM || sendAs > Intents.SEND_AS_MMS) {
      // Not yet decided: a group chat's conversation goes to its room, any other to each address.
      sendAs = isGroupChat(conversation) ? Intents.SEND_AS_GROUP_CHAT : Intents.SEND_AS_INDIVIDUAL_IM;
    }
    ChatConnectionResult result = ChatConnectionResult.SUCCESS;
    if (text != null) {
      // Text is stored first with a fresh stanza id and then sent by row id, so a failed send
      // leaves a FAILED row that resendMessage sends again with the same stanza id.
      result = send(store(conversation, recipients, text, null, sendAs, false,
                          StandardStanzaIdSource.DEFAULT.getNewStanzaId()));
    }
    if (attachment != null) {
      // Each recipient gets its own file item; after the first failure no further transfers start,
      // and that failure is returned.
      for (String jid : recipients.split(",")) {
        if (result.isSuccess()) {
          result = sendFileTransfer(Uri.parse(attachment), jid);
        }
      }
    }
    callback.onResult(result);
  }

  /** Sends the stored outgoing message and records its status. */
  private ChatConnectionResult send(long id) {
    // Only outgoing rows match, so an unknown id or an incoming item gives ERROR_REQUEST_REFUSED.
    try (Cursor c = db.query("messages", new String[] {"conversation_id", "jid", "body", "send_as", "stanza_id"},
                             "_id = ? AND incoming = 0", new String[] {String.valueOf(id)}, null, null, null)) {
      if (!c.moveToFirst()) {
        log.w("No outgoing message ", id);
        return ChatConnectionResult.ERROR_REQUEST_REFUSED;
      }
      int sendAs = c.getInt(3);
      int status = STATUS_SENT;
      try {
        // SMS and MMS rows both go out as a text SMS to each number in the jid column.
        if (sendAs == Intents.SEND_AS_SMS || sendAs == Intents.SEND_AS_MMS) {
          for (String jid : c.getString(1).split(",")) {
            sendSms(jid, c.getString(2), id);
          }
          // Sent once the SMS sent report comes back
          status = STATUS_SENDING;
        } else if (sendAs == Intents.SEND_AS_GROUP_CHAT) {
          // The room message keeps the stored stanza id, so the room's echo and archive copies can
          // be matched by isStored.
          room(c.getString(0)).sendMessage(StanzaBuilder.buildMessage(c.getString(4)).setBody(c.getString(2)));
        } else {
          XMPPTCPConnection conn = conn();
          // Each address gets its own chat message, all with the same stanza id.
          for (String jid : c.getString(1).split(",")) {
            ChatManager.getInstanceFor(conn).chatWith(JidCreate.entityBareFrom(jid)).send(
                StanzaBuilder.buildMessage(c.getString(4)).ofType(Message.Type.chat).setBody(c.getString(2)).build());
          }
        }
        setStatus(id, status);
        log.i("Sent message ", id, " to ", c.getString(1));
        return ChatConnectionResult.SUCCESS;
      } catch (Exception e) {
        setStatus(id, STATUS_FAILED);
        return failure(e);
      }
    }
  }

  private void sendSms(String jid, String text, long id) {
    // The number is the part before '@': "+15550100000@sms" gives "+15550100000".
    String number = jid.split("@")[0];
    Intent sent = new Intent(ACTION_SMS_SENT).setPackage(context.getPackageName())
        .putExtra("sms from", number).putExtra("message id", String.valueOf(id));
    // The row id is the request code, so each message has its own PendingIntent;
    // FLAG_UPDATE_CURRENT makes a repeat for the same id replace the extras.
    SmsManager.getDefault().sendTextMessage(number, null, text, PendingIntent.getBroadcast(
        context, (int) id, sent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), null);
  }

  @Override
  public ChatConnectionResult chatStateChanged(String conversationId, String[] jids, int chatState) {
    return attempt(() -> {
      // chatState indexes Smack's ChatState constants; an index out of range throws and attempt
      // returns ERROR_REQUEST_REFUSED.
      ChatState state = ChatState.values()[chatState];
      XMPPTCPConnection conn = conn();
      for (String jid : jids) {
        ChatStateManager.getInstance(conn).setCurrentState(
            state, ChatManager.getInstanceFor(conn).chatWith(JidCreate.entityBareFrom(jid)));
      }
    });
  }

  @Override
  public void queryArchive() {
    attempt(() -> {
      XMPPTCPConnection conn = conn();
      // Zero on first use, so the query then covers the whole archive.
      long since = Constants.getLong(Constants.PREF_LAST_ARCHIVED_MESSAGE_RECEIVED, 0);
      MamManager.MamQuery query = MamManager.getInstanceFor(conn).queryArchive(
          MamManager.MamQueryArgs.builder().limitResultsSince(new Date(since)).setResultPageSizeTo(50).build());
      while (true) {
        for (Forwarded<Message> forwarded : query.getPage().getForwarded()) {
          Message message = forwarded.getForwardedStanza();
          if (message.getBody() != null && !isStored(message.getStanzaId())) {
            // Our own archived messages are stored as outgoing to the peer and marked SENT; others
            // as incoming from the sender, under the peer's bare address as conversation id.
            boolean mine = message.getFrom().asBareJid().equals(conn.getUser().asBareJid());
            String peer = (mine ? message.getTo() : message.getFrom()).asBareJid().toString();
            long id = store(peer, peer, message.getBody(), null, Intents.SEND_AS_INDIVIDUAL_IM, !mine,
                            message.getStanzaId());
            if (mine) {
              setStatus(id, STATUS_SENT);
            }
          }
          // The watermark moves 1 ms past each forwarded message's stamp, stored ones and skipped
          // ones alike, so the next query starts after it.
          Constants.putLong(Constants.PREF_LAST_ARCHIVED_MESSAGE_RECEIVED,
                            forwarded.getDelayInformation().getStamp().getTime() + 1);
        }
        if (query.isComplete()) {
          break;
        }
        // Pages of 50 are fetched until the archive reports the query complete.
        query.pageNext(50);
      }
    });
  }

  @Override
  public void onIncomingMms(Intent intent) {
    // The MMS is not fetched: its arrival is stored from the sender the WAP push names.
    storeSms(intent.getStringExtra("address"), null, Intents.SEND_AS_MMS);
  }

  @Override
  public void onIncomingSipMessage(byte[] message, String responseTarget, String inReplyTo) {
    // The SIP body is decoded as UTF-8 and the sender taken from responseTarget.
    storeSms(responseTarget, new String(message, StandardCharsets.UTF_8), Intents.SEND_AS_SMS);
  }

  @Override
  public void onIncomingNativeSms(SmsMessage[] messages) {
    StringBuilder body = new StringBuilder();
    // Parts of a multipart SMS are joined in order; the sender comes from the first part, so at
    // least one part is expected.
    for (SmsMessage part : messages) {
      body.append(part.getMessageBody());
    }
    storeSms(messages[0].getOriginatingAddress(), body.toString(), Intents.SEND_AS_SMS);
  }

  private void storeSms(String number, String body, int sendAs) {
    // "+1 555 0100" gives address "+15550100@sms" and the same conversation id; with no stanza id,
    // SMS arrivals are never treated as duplicates.
    String jid = SYSTEM.smsNumberToJid(number);
    store(SYSTEM.conversationIdForJids(new String[] {jid}), jid, body, null, sendAs, true, null);
  }

  @Override
  public void onSipResponse(String from, String messageId, int statusCode, String reason) {
    log.i("SIP SMS response ", statusCode, " ", reason, " for message ", messageId);
    // Any 2xx SIP status marks the message sent; the message id string is parsed as the row id.
    setStatus(messageId, (statusCode >= 200 && statusCode < 300) ? STATUS_SENT : STATUS_FAILED);
  }

  @Override
  public void onNativeResponse(String from, String messageId, int statusCode) {
    // RESULT_OK in the SMS sent report means sent; any other code means failed.
    setStatus(messageId, (statusCode == Activity.RESULT_OK) ? STATUS_SENT : STATUS_FAILED);
  }

  @Override
  public void onMmsResponse(String contentUri, String filePath, String conversationId,
                            long messageId, int status) {
    setStatus(messageId, (status == Activity.RESULT_OK) ? STATUS_SENT : STATUS_FAILED);
  }

  @Override
  public void handleNonRespondingInvitees(String conversationId) {
    // Only conversations whose invitees were recorded by inviteGroupChatParticipants are handled.
    Set<String> invited = invitees.get(conversationId);
    if (invited == null) {
      return;
    }
    // Those not seen in the room are invited again.
    attempt(() -> {
      MultiUserChat muc = room(conversationId);
      for (EntityFullJid occupant : muc.getOccupants()) {
        Occupant details = muc.getOccupant(occupant);
        // getJid is null when the room hides real addresses; such occupants can't be matched and
        // stay in the set.
        if (details != null && details.getJid() != null) {
          // Removes from the set held in the map, so a later call invites only those still
          // missing.
          invited.remove(details.getJid().asBareJid().toString());
        }
      }
      for (String jid : invited) {
        log.i("Inviting ", jid, " again to ", conversationId);
        muc.invite(JidCreate.entityBareFrom(jid), null);
      }
    });
  }

  @Override
  public void createGroupChat(String subject, GroupChatCallback callback) {
    String room = null;
    try {
      XMPPTCPConnection conn = conn();
      MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(conn);
      List<DomainBareJid> services = manager.getMucServiceDomains();
      // Without a multi-user chat service on the server no room can be made.
      if (services.isEmpty()) {
        callback.onResult(ChatConnectionResult.ERROR_NO_SERVICE, null);
        return;
      }
      // The local part is "chat-" plus a random UUID, on the first service the server lists.
      EntityBareJid jid = JidCreate.entityBareFrom(Localpart.from("chat-" + UUID.randomUUID()), services.get(0));
      MultiUserChat muc = manager.getMultiUserChat(jid);
      // makeInstant accepts the room's default configuration. The room is recorded before the
      // subject is set, so a subject failure still returns the room id with the failure.
      muc.create(nickname(conn)).makeInstant();
      room = jid.toString();
      addGroupChat(room);
      if (subject != null) {
        muc.changeSubject(subject);
      }
      log.i("Created group chat ", room);
      callback.onResult(ChatConnectionResult.SUCCESS, room);
    } catch (Exception e) {
      // room is null when the failure came before the room was made.
      callback.onResult(failure(e), room);
    }
  }

  @Override
  public void setGroupChatSubject(String conversationId, String subject, GroupChatCallback callback) {
    callback.onResult(attempt(() -> room(conversationId).changeSubject(subject)), conversationId);
  }

  @Override
  public void inviteGroupChatParticipants(String[] jids, String conversationId,
                                          GroupChatCallback callback) {
    callback.onResult(attempt(() -> {
      MultiUserChat muc = room(conversationId);
      for (String jid : jids) {
        muc.invite(JidCreate.entityBareFrom(jid), null);
        // Each invitee is recorded after its invitation is sent; if one fails, the rest are
        // neither invited nor recorded.
        invitees.computeIfAbsent(conversationId, k -> new HashSet<>()).add(jid);
      }
    }), conversationId);
  }

  @Override
  public void leaveGroupChat(String conversationId, GroupChatCallback callback) {
    callback.onResult(attempt(() -> {
      // Taken straight from the manager rather than through room(), so leaving never joins first.
      MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn())
          .getMultiUserChat(JidCreate.entityBareFrom(conversationId));
      if (muc.isJoined()) {
        muc.leave();
      }
      // The local record and invitees go only when the leave succeeded.
      db.delete("group_chats", "id = ?", new String[] {conversationId});
      invitees.remove(conversationId);
    }), conversationId);
  }

  @Override
  public void banGroupChatParticipant(String conversationId, String jid, String participantName) {
    // On failure the UI is told by broadcast, with the participant's name for the error.
    if (!attempt(() -> room(conversationId).banUser(JidCreate.from(jid), null)).isSuccess()) {
      LocalBroadcastManager.getInstance(context).sendBroadcast(
          new Intent("com.cysadex.cp.Telkomsel_12501.im.action.SHOW_BAN_FAILED_ERROR")
              .putExtra("participant name", participantName));
    }
  }

  /** The joined room of a group chat conversation, joined again if need be. */
  private MultiUserChat room(String conversationId) throws Exception {
    XMPPTCPConnection conn = conn();
    MultiUserChat muc = MultiUserChatManager.getInstanceFor(conn)
        .getMultiUserChat(JidCreate.entityBareFrom(conversationId));
    // A room left or not yet joined after a reconnect is joined again under our nickname before
    // use.
    if (!muc.isJoined()) {
      muc.join(nickname(conn));
    }
    return muc;
  }

  /**
   * The account's localpart; onIncoming compares room resources with it to drop our own echoes.
   */
  private static Resourcepart nickname(XMPPTCPConnection conn) throws XmppStringprepException {
    return Resourcepart.from(conn.getUser().getLocalpart().toString());
  }

  private void addGroupChat(String room) {
    ContentValues values = new ContentValues();
    values.put("id", room);
    // CONFLICT_IGNORE makes adding a known room a no-op.
    db.insertWithOnConflict("group_chats", null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  private boolean isGroupChat(String conversationId) {
    return DatabaseUtils.queryNumEntries(db, "group_chats", "id = ?", new String[] {conversationId}) > 0;
  }

  @Override
  public ChatConnectionResult removeFromRoster(String jid) {
    return attempt(() -> {
      Roster roster = Roster.getInstanceFor(conn());
      // The roster is loaded before the lookup, since an unloaded roster has no entries to find.
      if (!roster.isLoaded()) {
        roster.reloadAndWait();
      }
      RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jid));
      if (entry != null) {
        roster.removeEntry(entry);
      }
      log.i("Removed ", jid, " from the roster");
    });
  }

  @Override
  public ChatConnectionResult sendRosterResponse(Bundle extras) {
    String jid = extras.getString("remote jid");
    return attempt(() -> {
      // "response" true answers subscribed, false unsubscribed; the address leaves the pending set
      // only after the answer is sent.
      conn().sendStanza(StanzaBuilder.buildPresence()
                          .ofType(extras.getBoolean("response") ? Presence.Type.subscribed : Presence.Type.unsubscribed)
                          .to(JidCreate.bareFrom(jid)).build());
      rosterRequests.remove(jid);
    });
  }

  @Override
  public ChatConnectionResult addToRoster(Bundle extras) {
    return attempt(() -> {
      Roster roster = Roster.getInstanceFor(conn());
      roster.createItemAndRequestSubscription(JidCreate.bareFrom(extras.getString("remote jid")),
                                              extras.getString("nickname"), null);
      log.i("Added ", extras.getString("remote jid"), " to the roster");
    });
  }

  @Override
  public void acknowledgeRosterRequests() {
    // Only logs the pending requests.
    log.i("Roster requests acknowledged: ", rosterRequests);
  }

  @Override
  public ChatConnectionResult sendFileTransfer(Uri fileUri, String jid) {
    // The file is stored as an outgoing item with its last path segment as body and the URI in the
    // file column, then transferred.
    long id = store(SYSTEM.conversationIdForJids(new String[] {jid}), jid, fileUri.getLastPathSegment(),
                    fileUri.toString(), Intents.SEND_AS_INDIVIDUAL_IM, false, null);
    return transferFile(id, fileUri, jid);
  }

  @Override
  public ChatConnectionResult resendFileTransfer(String jid, long itemId) {
    // Only outgoing rows with a file match; the status goes back to SENDING before the new
    // attempt.
    try (Cursor c = db.query("messages", new String[] {"file"}, "_id = ? AND incoming = 0 AND file IS NOT NULL",
                             new String[] {String.valueOf(itemId)}, null, null, null)) {
      if (!c.moveToFirst()) {
        return ChatConnectionResult.ERROR_REQUEST_REFUSED;
      }
      setStatus(itemId, STATUS_SENDING);
      return transferFile(itemId, Uri.parse(c.getString(0)), jid);
    }
  }

  private ChatConnectionResult transferFile(long id, Uri uri, String jid) {
    try {
      XMPPTCPConnection conn = conn();
      // A file goes to one online resource of the contact.
      Jid to = Roster.getInstanceFor(conn).getPresence(JidCreate.bareFrom(jid)).getFrom();
      if (!(to instanceof EntityFullJid)) {
        throw new IllegalStateException(jid + " is not online");
      }
      OutgoingFileTransfer transfer = FileTransferManager.getInstanceFor(conn)
          .createOutgoingFileTransfer((EntityFullJid) to);
      long size;
      // The size comes from the content's descriptor, which is closed again before the stream is
      // sent.
      try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
        size = fd.getLength();
      }
      transfer.sendStream(context.getContentResolver().openInputStream(uri), uri.getLastPathSegment(), size, null);
      // The transfer runs on after return; watch() later records SENT or FAILED.
      watch(id, transfer, STATUS_SENT);
      return ChatConnectionResult.SUCCESS;
    } catch (Exception e) {
      setStatus(id, STATUS_FAILED);
      return failure(e);
    }
  }

  @Override
  public ChatConnectionResult acceptFileTransfer(long itemId) {
    // Removed before accepting, so an offer is accepted at most once; after a failure here it
    // stays FAILED and can't be accepted again.
    FileTransferRequest request = fileRequests.remove(itemId);
    if (request == null) {
      return ChatConnectionResult.ERROR_REQUEST_REFUSED;
    }
    try {
      // getName keeps only the offered name's last segment: item 17 with "dir/report.pdf" gives
      // "17-report.pdf" in the app's files directory.
      File file = new File(context.getFilesDir(), itemId + "-" + new File(request.getFileName()).getName());
      IncomingFileTransfer transfer = request.accept();
      transfer.receiveFile(file);
      ContentValues values = new ContentValues();
      values.put("file", file.getPath());
      // The path is recorded as soon as the transfer starts; the status tells whether it
      // completed.
      db.update("messages", values, "_id = ?", new String[] {String.valueOf(itemId)});
      watch(itemId, transfer, STATUS_RECEIVED);
      return ChatConnectionResult.SUCCESS;
    } catch (Exception e) {
      setStatus(itemId, STATUS_FAILED);
      return failure(e);
    }
  }

  /** Records the item's status when its transfer ends. */
  private void watch(long id, FileTransfer transfer, int doneStatus) {
    // A separate thread polls every 200 ms until the transfer ends, then posts the status write to
    // the IM looper; anything other than complete, such as cancelled or error, gives FAILED.
    new Thread(() -> {
      while (!transfer.isDone()) {
        SystemClock.sleep(200);
      }
      handler.post(() -> setStatus(
          id, (transfer.getStatus() == FileTransfer.Status.complete) ? doneStatus : STATUS_FAILED));
    }).start();
  }

  private XMPPTCPConnection conn() throws SmackException.NotConnectedException {
    XMPPTCPConnection conn = connection;
    if (conn == null || !conn.isAuthenticated()) {
      // This exception maps to ERROR_UNABLE_TO_CONTACT_SERVER in failure(), so every request made
      // while signed out reports the server as unreachable.
      throw new SmackException.NotConnectedException("Not signed in to chat");
    }
    return conn;
  }

  private static ChatConnectionResult failure(Exception e) {
    log.w("Chat request failed: ", e);
    // Not connected and no response mean the server can't be reached; every other failure counts
    // as a refused request.
    return (e instanceof SmackException.NotConnectedException || e instanceof SmackException.NoResponseException)
        ? ChatConnectionResult.ERROR_UNABLE_TO_CONTACT_SERVER : ChatConnectionResult.ERROR_REQUEST_REFUSED;
  }

  /** A chat request that may fail. */
  private interface Request {
    void run() throws Exception;
  }

  /** Runs the request: SUCCESS, or the failure it ends in. */
  private static ChatConnectionResult attempt(Request request) {
    try {
      request.run();
      return ChatConnectionResult.SUCCESS;
    } catch (Exception e) {
      return failure(e);
    }
  }

  /** Stores a message: incoming ones unread unless their conversation is on screen, outgoing ones as sending. */
  private long store(String conversationId, String jid, String body, String file, int sendAs,
                     boolean incoming, String stanzaId) {
    // An incoming message in a conversation on screen is stored read, so it leaves the badge
    // unchanged.
    boolean unread = incoming && !viewedConversations.contains(conversationId);
    ContentValues values = new ContentValues();
    values.put("conversation_id", conversationId);
    values.put("jid", jid);
    values.put("body", body);
    values.put("file", file);
    values.put("incoming", incoming ? 1 : 0);
    values.put("read", unread ? 0 : 1);
    values.put("status", incoming ? STATUS_RECEIVED : STATUS_SENDING);
    values.put("send_as", sendAs);
    values.put("time", System.currentTimeMillis());
    values.put("stanza_id", stanzaId);
    long id = db.insert("messages", null, values);
    log.i("Stored ", incoming ? "incoming" : "outgoing", " message ", id, " in conversation ", conversationId,
          incoming ? " from " + jid : "");
    // Only a new unread row can change the count here; outgoing rows are always stored read.
    if (unread) {
      updateUnreadCount();
    }
    return id;
  }

  private boolean isStored(String stanzaId) {
    // A null stanza id never counts as stored.
    return stanzaId != null &&
           DatabaseUtils.queryNumEntries(db, "messages", "stanza_id = ?", new String[] {stanzaId}) > 0;
  }

  private void setStatus(String messageId, int status) {
    try {
      // Message ids reach here as strings from SMS and SIP reports; a non-numeric one is logged
      // and ignored.
      setStatus(Long.parseLong(messageId), status);
    } catch (NumberFormatException e) {
      log.w("No message id in ", messageId);
    }
  }

  private void setStatus(long id, int status) {
    ContentValues values = new ContentValues();
    values.put("status", status);
    db.update("messages", values, "_id = ?", new String[] {String.valueOf(id)});
  }

  /** Records the unread count for the app icon badge and tells the badge. */
  private void updateUnreadCount() {
    // Counts every row with read = 0, then publishes it as a preference and a broadcast for the
    // badge.
    int unread = (int) DatabaseUtils.queryNumEntries(db, "messages", "read = 0");
    log.i("Unread chat messages: ", unread);
    Constants.putInt(AppBadger.PREF_NUM_IM_NOTIFICATIONS, unread);
    LocalBroadcastManager.getInstance(context).sendBroadcast(
        new Intent("com.cysadex.cp.Telkomsel_12501.NumIMNotificationsChanged"));
  }
}
