package com.cysadex.common;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Formats phone numbers for display in the user's region.
 */
public class PhoneNumbers
{
  /**
   * Formats the number for the stored region (or the device's country); a number that cannot be
   * formatted is returned as it is.
   */
  public String formatNumberToDisplay(String number)
  {
    if (number == null)
    {
      return null;
    }
    String region = Constants.getString(Constants.PREF_REGION_CODE,
                                        Locale.getDefault().getCountry());
    String formatted = PhoneNumberUtils.formatNumber(number, region.toUpperCase(Locale.ROOT));
    return formatted != null ? formatted : number;
  }
}
