package com.cysadex.pjsip;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media statistics of a call, filled in by the native stack (nativeGetCallStats) and sent as the
 * extra ".pjsip.CALL_STATS". The native side owns its content; nothing on the Java side reads it.
 */
public class CallMediaStats implements Parcelable
{
  public CallMediaStats()
  {
  }

  protected CallMediaStats(Parcel in)
  {
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public static final Creator<CallMediaStats> CREATOR = new Creator<CallMediaStats>()
  {
    @Override
    public CallMediaStats createFromParcel(Parcel in)
    {
      return new CallMediaStats(in);
    }

    @Override
    public CallMediaStats[] newArray(int size)
    {
      return new CallMediaStats[size];
    }
  };
}
