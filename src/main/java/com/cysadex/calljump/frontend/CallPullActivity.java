/*
 * Shows a bare text screen for a call that can be pulled from another device. The CallStatus
 * arrives as an intent extra, and its name and number fill one padded TextView built in code.
 */
package com.cysadex.calljump.frontend;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cysadex.call.CallStatus;
import com.cysadex.cp.Telkomsel_12501.R;
import com.cysadex.log.Logger;

/**
 * Shows the call on another device, given as the Parcelable extra "...CallStatus", that can be
 * pulled to this one.
 */
public class CallPullActivity extends AppCompatActivity
{
  private static final Logger log = new Logger(CallPullActivity.class);

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTitle(R.string.dialer_call_jump);

    CallStatus callStatus = getIntent().getParcelableExtra("com.cysadex.cp.Telkomsel_12501.CallStatus");
    log.i("Showing ", callStatus);

    TextView text = new TextView(this);
    // This is 16 dp in pixels. At a density of 2.0 it gives 32 px on every side.
    int padding = (int) (16 * getResources().getDisplayMetrics().density);
    text.setPadding(padding, padding, padding, padding);
    // Without the extra the view stays empty.
    if (callStatus != null)
    {
      String name = callStatus.getName();
      text.setText(name != null ? name + "\n" + callStatus.getNumber() : callStatus.getNumber());
    }
    setContentView(text);
  }
}
