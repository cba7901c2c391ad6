package com.cysadex.login;

/**
 * State of the login flow shared between its screens.
 */
public class LoginFlow
{
  /**
   * The simple class name of the last login screen shown, or null.
   */
  public static String loginActivityShown;
}
