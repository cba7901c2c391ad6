package com.cysadex.call.frontend;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;

import com.cysadex.call.OutgoingType;
import com.cysadex.log.Logger;

/**
 * Starts outgoing calls. A Koin factory: get(CallHelper.class, null, () -> parametersOf(context)).
 */
public class CallHelper
{
  private static final Logger log = new Logger(CallHelper.class);

  private final Context context;

  public CallHelper(Context context)
  {
    this.context = context;
  }

  /**
   * Emergency numbers always go through the native dialer.
   */
  public static boolean isNativeOnlyNumber(String number)
  {
    return number != null && PhoneNumberUtils.isEmergencyNumber(number);
  }

  /**
   * Hands the call to MakeCallActivity, which places it over VoIP or, for MOBILE and native-only
   * numbers, on the native dialer.
   */
  public void startCall(String number, String name, String source, boolean withVideo,
                        OutgoingType outgoingType, int intentFlags)
  {
    log.user("Call ", number, " (", name, ") from ", source, " as ", outgoingType, " video ", withVideo);
    Intent intent = new Intent(context, MakeCallActivity.class)
        .setAction("com.cysadex.cp.Telkomsel_12501.call.action.CALL")
        .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
        .putExtra("outgoing_call_type", outgoingType)
        .setFlags(intentFlags);
    context.startActivity(intent);
  }
}
