/*
 * Places the call, then finishes itself. A native call ends the activity through either callback.
 * A VoIP call forwards the original extras to AppService together with a ResultReceiver, and the
 * activity finishes once that receiver gets the result. With no number, the activity finishes at
 * once.
 */
package com.cysadex.call.frontend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.OutgoingType;
import com.cysadex.engine.AppService;
import com.cysadex.log.Logger;

/**
 * Places the call given by action ".call.action.CALL" and EXTRA_PHONE_NUMBER: on the native dialer
 * for OutgoingType.MOBILE or a native-only number, otherwise over VoIP through AppService, which
 * answers on the ResultReceiver under "result_receiver" (0 made, 1 not made).
 */
public class MakeCallActivity extends Activity
{
  private static final Logger log = new Logger(MakeCallActivity.class);

  private static final String EXTRA_REASON = "reason";

  /**
   * On success, reason is null.
   */
  public static Bundle createMakeCallResultBundle(String reason)
  {
    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_REASON, reason);
    return bundle;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    OutgoingType type = (OutgoingType) intent.getSerializableExtra("outgoing_call_type");
    log.i("Make call to ", number, " type ", type);

    if (number == null)
    {
      finish();
    }
    else if (type == OutgoingType.MOBILE || CallHelper.isNativeOnlyNumber(number))
    {
      NativeTelephonyUtils.makeNativeCall(this, number, this::finish, this::finish);
    }
    else
    {
      // The receiver posts to the main looper, so finish runs on the UI thread.
      ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper()))
      {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData)
        {
          log.i("Make call result ", resultCode, " ", resultData.getString(EXTRA_REASON));
          finish();
        }
      };
      // putExtras copies the number and call type so AppService sees the same request.
      startService(new Intent(this, AppService.class)
                       .setAction("com.cysadex.cp.Telkomsel_12501.call.action.CALL")
                       .putExtras(intent)
                       .putExtra("result_receiver", receiver));
    }
  }
}
