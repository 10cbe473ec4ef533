/*
 * Joins values into one string, placing the separator only between neighbours.
 */
package com.galleza.sqlitequerybuilder.utils;

public class StringUtils {
  public static String join(CharSequence separator, String... strings) {
    // The cast routes the call to the Object overload rather than back to this one.
    return join(separator, (Object[]) strings);
  }

  public static String join(CharSequence separator, Object... objects) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0, length = objects.length; i < length; i++) {
      if (i > 0) {
        sb.append(separator);
      }
      // Example: separator , with a, b, c gives a,b,c, and no items give an empty string.
      sb.append(objects[i]);
    }
    return sb.toString();
  }
}
