package com.cysadex.common;

import android.net.Uri;

/**
 * Content URIs of the app's data; MESSAGES_CHANGED broadcasts carry a data URI under CONTENT_URI.
 */
public class Uris
{
  public static final Uri CONTENT_URI = Uri.parse("content://com.cysadex.cp.Telkomsel_12501.provider");
}
