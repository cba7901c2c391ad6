package com.cysadex.util;

/**
 * String helpers.
 */
public class Strings
{
  /**
   * @return true for null or ""
   */
  public static boolean isEmpty(String s)
  {
    return s == null || s.isEmpty();
  }

  /**
   * "true,false,1,0" gives {true, false, true, false}: each item is true if it is "true" (any
   * case) or "1". Null or "" gives an empty array.
   */
  public static boolean[] convertCommaSeparatedStringToBooleanArray(String s)
  {
    if (isEmpty(s))
    {
      return new boolean[0];
    }
    String[] items = s.split(",");
    boolean[] result = new boolean[items.length];
    for (int i = 0; i < items.length; i++)
    {
      String item = items[i].trim();
      result[i] = "true".equalsIgnoreCase(item) || "1".equals(item);
    }
    return result;
  }
}
