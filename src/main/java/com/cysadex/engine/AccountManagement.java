/*
 * Stores mailboxes as rows of one SQLite table, unique by number, and finds the current one
 * through the id MailboxId keeps in shared preferences, so each current-mailbox getter re-reads
 * the database. Adding a mailbox writes its row at once and then starts a background fetch for it.
 * Logging out sends stop commands to AppService, deletes the row, clears the current id and
 * restarts at the splash screen in a fresh task.
 */
package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysadex.common.MailboxId;
import com.cysadex.common.Utils;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.log.Logger;

import org.json.JSONException;

import java.io.IOException;

/**
 * The mailbox store behind AccountManagementInterface: one SQLite table of mailboxes, with the
 * current mailbox kept through MailboxId.
 */
public class AccountManagement implements AccountManagementInterface
{
  private static final Logger log = new Logger(AccountManagement.class);

  private static final String TABLE = "mailboxes";

  private final Context context;
  /**
   * SQLiteOpenHelper opens lazily: the table is created on the first getReadableDatabase or
   * getWritableDatabase call.
   */
  private final Db db;

  public AccountManagement(Context context)
  {
    this.context = context;
    db = new Db(context);
  }

  @Override
  public String getDisplayName()
  {
    ContentValues mailbox = getCurrentMailbox();
    return mailbox == null ? null : mailbox.getAsString("display_name");
  }

  @Override
  public String getMailboxNumber()
  {
    ContentValues mailbox = getCurrentMailbox();
    return mailbox == null ? null : mailbox.getAsString("number");
  }

  @Override
  public boolean getPrimaryPhone()
  {
    ContentValues mailbox = getCurrentMailbox();
    // The stored string is parsed back to an integer, and the schema default of 1 makes a newly
    // added mailbox primary; with no current mailbox the result is false.
    return mailbox != null && mailbox.getAsInteger("primary_phone") != 0;
  }

  @Override
  public boolean isVoipAllowed()
  {
    return Utils.isAccountVoipAllowed();
  }

  @Override
  public boolean isVideoCallAllowed()
  {
    // Video calls are VoIP calls, so they follow the VoIP setting.
    return isVoipAllowed();
  }

  @Override
  public ContentValues getMailboxData(long mailboxId)
  {
    // A null column list reads every column of the row with this _id.
    try (Cursor cursor = db.getReadableDatabase().query(TABLE, null, "_id = ?",
        new String[] {String.valueOf(mailboxId)}, null, null, null))
    {
      if (!cursor.moveToFirst())
      {
        return null;
      }
      // Every column is stored as a String; getAsLong and getAsInteger parse them.
      ContentValues values = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(cursor, values);
      return values;
    }
  }

  @Override
  public ContentValues getMailboxData()
  {
    return getCurrentMailbox();
  }

  @Override
  public ContentValues getCurrentMailbox()
  {
    long mailboxId = MailboxId.get();
    // The LOGGED_OUT value gives null without querying.
    return mailboxId == MailboxId.LOGGED_OUT ? null : getMailboxData(mailboxId);
  }

  @Override
  public void setCurrentMailbox(long mailboxId)
  {
    log.i("setCurrentMailbox ", mailboxId);
    // Does not check that a mailbox with this id is stored.
    MailboxId.setInSharedPrefs(mailboxId);
  }

  @Override
  public void deleteMailbox(long mailboxId)
  {
    log.i("deleteMailbox ", mailboxId);
    db.getWritableDatabase().delete(TABLE, "_id = ?", new String[] {String.valueOf(mailboxId)});
    // Clears the current mailbox only when it is the one removed; other deletions leave it
    // unchanged.
    if (MailboxId.get() == mailboxId)
    {
      MailboxId.setInSharedPrefs(MailboxId.LOGGED_OUT);
    }
  }

  @Override
  public long addMailbox(String number, String displayName)
  {
    // Runs on the caller's thread so the id is returned at once; the fetch runs on a new thread,
    // and its failures are only logged, never reported to the caller.
    long mailboxId = storeMailbox(number, displayName);
    // The mailbox is signed in: fetch its call manager data in the background.
    new Thread(() -> {
      try
      {
        new SIICM(new SIParameters(context, mailboxId, number), new SIContactGroups()).fetch();
      }
      catch (IOException | JSONException e)
      {
        log.exception("Failed to fetch ICM data", e);
      }
    }).start();
    return mailboxId;
  }

  /**
   * Upserts by number: for a stored number the row keeps its _id and primary_phone, and only
   * display_name is rewritten. Example: adding 0811 as A and then 0811 as B returns the same id
   * both times, with display name B.
   */
  private long storeMailbox(String number, String displayName)
  {
    SQLiteDatabase database = db.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("number", number);
    values.put("display_name", displayName);

    try (Cursor cursor = database.query(TABLE, new String[] {"_id"}, "number = ?",
        new String[] {number}, null, null, null))
    {
      if (cursor.moveToFirst())
      {
        long mailboxId = cursor.getLong(0);
        database.update(TABLE, values, "_id = ?", new String[] {String.valueOf(mailboxId)});
        log.i("Updated mailbox ", mailboxId);
        return mailboxId;
      }
    }
    // insertOrThrow throws SQLException on failure instead of returning -1.
    long mailboxId = database.insertOrThrow(TABLE, null, values);
    log.i("Added mailbox ", mailboxId);
    return mailboxId;
  }

  @Override
  public void logoutAccount(long mailboxId, String reason)
  {
    log.i("logoutAccount ", mailboxId, " because ", reason);

    context.startService(new Intent(context, AppService.class)
        .setAction("com.cysadex.cp.Telkomsel_12501.call.action.UNREGISTER_AND_CLEAR_PPS_DATA"));
    context.startService(new Intent(context, AppService.class)
        .setAction("com.cysadex.cp.Telkomsel_12501.im.action.LOGOUT")
        .putExtra("remove account", true));

    deleteMailbox(mailboxId);
    // Sets logged out even when mailboxId was not the current mailbox, which deleteMailbox alone
    // would not do.
    MailboxId.setInSharedPrefs(MailboxId.LOGGED_OUT);

    // Starting an activity from a context that is not an activity, such as AppService, needs
    // NEW_TASK; CLEAR_TASK drops the screens already in that task.
    context.startActivity(new Intent(context, SplashScreenActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
  }

  @Override
  public void uploadCriticalErrorToSas()
  {
    log.e("Critical error reported for mailbox ", MailboxId.get());
  }

  private static class Db extends SQLiteOpenHelper
  {
    Db(Context context)
    {
      super(context, "mailboxes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
      // The UNIQUE number column backs the lookup-then-update in storeMailbox.
      db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + " number TEXT NOT NULL UNIQUE, display_name TEXT,"
                 + " primary_phone INTEGER NOT NULL DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
  }
}
