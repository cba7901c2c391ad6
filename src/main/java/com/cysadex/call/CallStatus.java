/*
 * A Parcelable description of a call on another of the user's devices. The Parcel constructor
 * reads the fields in the same order that writeToParcel writes them, with active stored as 1 or 0.
 * fetchActiveCallFromParcel picks the one active entry out of an array.
 */
package com.cysadex.call;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call on another of the user's devices that this device can pull.
 */
public class CallStatus implements Parcelable
{
  private final String callId;
  private final String number;
  private final String name;
  private final boolean active;

  public CallStatus(String callId, String number, String name, boolean active)
  {
    this.callId = callId;
    this.number = number;
    this.name = name;
    this.active = active;
  }

  /**
   * The read order must match writeToParcel exactly, or the fields come back swapped.
   */
  protected CallStatus(Parcel in)
  {
    callId = in.readString();
    number = in.readString();
    name = in.readString();
    active = in.readInt() != 0;
  }

  public String getNumber()
  {
    return number;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The one active call in the array, or null when there is none or more than one.
   */
  public static CallStatus fetchActiveCallFromParcel(Parcelable[] parcelables)
  {
    // Entries that are not CallStatus are skipped. For example, [inactive, active A] gives A,
    // [active A, active B] gives null, and a null array gives null.
    CallStatus found = null;
    if (parcelables != null)
    {
      for (Parcelable parcelable : parcelables)
      {
        if (parcelable instanceof CallStatus && ((CallStatus) parcelable).active)
        {
          if (found != null)
          {
            return null;
          }
          found = (CallStatus) parcelable;
        }
      }
    }
    return found;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(callId);
    dest.writeString(number);
    dest.writeString(name);
    dest.writeInt(active ? 1 : 0);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public static final Creator<CallStatus> CREATOR = new Creator<CallStatus>()
  {
    @Override
    public CallStatus createFromParcel(Parcel in)
    {
      return new CallStatus(in);
    }

    @Override
    public CallStatus[] newArray(int size)
    {
      return new CallStatus[size];
    }
  };

  @Override
  public String toString()
  {
    return "CallStatus{" + callId + " " + name + " " + number + (active ? " active" : "") + "}";
  }
}
