/*
 * Static helpers that build intents to open the main screen, a chosen tab, a call-pull screen or
 * the service's return-to-call action. The last chosen tab is stored by its enum name in Constants
 * and read back as a TabEnum. getMainUIClass chooses which activity counts as the main UI, and
 * showTab and showDefaultUI both pass that choice to showWithExtras. The private constructor stops
 * the class from being instantiated.
 */
package com.cysadex.global.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysadex.call.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.meeting.frontend.StandaloneMeetingActivity;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

import org.koin.java.KoinJavaComponent;

/*****************************************************************************
Utilities for starting the primary user interface.
*****************************************************************************/
public class PrimaryUIManager
{
  private static final Logger log = new Logger(PrimaryUIManager.class);

  /**
   * saveDefaultTab writes under this key, getDefaultTab reads it, and clearDefaultTab removes it.
   */
  private static final String CURRENT_TAB_KEY = "current_tab";

  private PrimaryUIManager()
  {
  }

  public static void clearDefaultTab()
  {
    Constants.remove(CURRENT_TAB_KEY);
  }
  
  public static void saveDefaultTab(TabEnum tab)
  {
    Constants.putString(CURRENT_TAB_KEY, tab.name());
  }

  public static TabEnum getDefaultTab()
  {
    TabEnum result = null;
    // A stored name that no longer matches a TabEnum constant makes valueOf below throw
    // IllegalArgumentException.
    String savedTabName = Constants.getString(CURRENT_TAB_KEY);
    if (savedTabName != null)
    {
      log.d("Using saved tab: ", savedTabName);
      result = TabEnum.valueOf(savedTabName);
    }
    // Null when no tab has been saved, for example straight after clearDefaultTab.
    return result;
  }
  
  public static void showTab(Activity caller,
                             TabEnum tab,
                             long mailboxId,
                             int flags)
  {
    Bundle extras = new Bundle();
    // MainTabHelper uses this same extra key when it hands the current tab to the terms screen.
    extras.putSerializable("com.cysadex.cp.Telkomsel_12501.TabId", tab);
    showWithExtras(caller,
                   PrimaryUIManager.getMainUIClass(),
                   extras,
                   mailboxId,
                   flags);
  }

  private static void showWithExtras(Activity caller,
                                     Class<?> mainActivityClass,
                                     Bundle intentExtras,
                                     long mailboxId,
                                     int flags)
  {
    Intent intent = new Intent(caller, mainActivityClass);
    if (intentExtras != null)
    {
      intent.putExtras(intentExtras);
    }
    // This is added after putExtras, so it replaces any mailbox id already in the caller's bundle.
    intent.putExtra("com.cysadex.cp.Telkomsel_12501.MailboxId", mailboxId);
    // Only the sign of flags matters: for example 5 or 1 both add just
    // FLAG_ACTIVITY_REORDER_TO_FRONT, while 0 or a negative value adds nothing. The value itself
    // is never passed to the intent.
    if (flags > 0)
    {
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    caller.startActivity(intent);
  }

  /**
   * Start the default UI
   */
  public static void showDefaultUI(Activity caller, long mailboxId)
  {
    // Flags of 0 mean an existing main activity is not reordered to the front.
    showWithExtras(caller, PrimaryUIManager.getMainUIClass(), null, mailboxId, 0);
  }

  /**
   * Start UI with specific class
   */
  public static void showUI(Activity caller, Class<?> uiToShow, int flags)
  {
    // The mailbox id is always MailboxId.LOGGED_OUT here, unlike showDefaultUI and showTab.
    showWithExtras(caller, uiToShow, null, MailboxId.LOGGED_OUT, flags);
  }

  /**
   * Return the main UI class that is appropriate for this authenticated client.
   */
  public static Class<?> getMainUIClass()
  {
    log.i("Getting main UI class");
    Class uiClass;
    // A VoWiFi-only branding wins over the stored standalone meeting flag. MainActivity is chosen
    // only when neither applies.
    if (KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).isVoWiFiOnlyClient())
    {
      uiClass = StandaloneSettingsActivity.class;
    }
    else if (Constants.getBoolean("standalone accession meeting", false))
    {
      uiClass = StandaloneMeetingActivity.class;
    }
    else
    {
      uiClass = MainActivity.class;
    }

    log.i("Returning main UI class as " + uiClass);

    return uiClass;
  }

  /***************************************************************************
   * Calls
   **************************************************************************/

  /**
   * show in call screen
   * @param caller activity that starts the service
   */
  public static void returnToCurrentCall(Activity caller)
  {
    // The service gets the current wall-clock time in milliseconds as an extra along with the
    // action.
    caller.startService(new Intent(caller,
                                   AppService.class).setAction("com.cysadex.cp.Telkomsel_12501.call.action.RETURN_TO_CALL")
                                                          .putExtra("com.cysadex.cp.Telkomsel_12501.pjsip.RETURN_TO_CALL", System.currentTimeMillis()));
  }

  /**
   * show {@link CallPullActivity}
   * @param callStatus the call status info
   */
  public static void pullCall(Activity caller, CallStatus callStatus)
  {
    caller.startActivity(new Intent(caller,
                                    CallPullActivity.class).putExtra("com.cysadex.cp.Telkomsel_12501.CallStatus", callStatus));
  }
}
