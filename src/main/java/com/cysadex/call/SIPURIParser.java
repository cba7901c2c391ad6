package com.cysadex.call;

import android.content.Context;

/**
 * Takes the number (user part) out of a SIP or tel URI such as
 * {@code "Name" <sip:+1234@example.com;user=phone>} or {@code tel:+1234}.
 */
public class SIPURIParser
{
  private final String number;

  public SIPURIParser(Context context, String uri)
  {
    String value = uri.trim();
    int open = value.indexOf('<');
    if (open >= 0)
    {
      int close = value.indexOf('>', open);
      value = value.substring(open + 1, close > open ? close : value.length());
    }
    int colon = value.indexOf(':');
    if (colon >= 0)
    {
      value = value.substring(colon + 1);
    }
    int at = value.indexOf('@');
    if (at >= 0)
    {
      value = value.substring(0, at);
    }
    int semicolon = value.indexOf(';');
    if (semicolon >= 0)
    {
      value = value.substring(0, semicolon);
    }
    number = value;
  }

  public String getNumber()
  {
    return number;
  }
}
