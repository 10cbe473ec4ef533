/*
 * Static checks that throw on failure. Where they return, they hand the checked value back, so a
 * call can sit inline in an expression.
 */
package com.galleza.sqlitequerybuilder.utils;

public final class Preconditions {
  private Preconditions() {
  }

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static <T> T checkNotNull(T reference, String errorMessage) {
    if (reference == null) {
      throw new NullPointerException(errorMessage);
    }
    return reference;
  }

  public static void checkArgument(boolean state, String errorMessage) {
    if (!state) {
      // String.valueOf turns a null message into the text null.
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }

  public static String checkNotEmpty(String string, String errorMessage) {
    checkNotNull(string, errorMessage);
    // Null is reported as NullPointerException and empty as IllegalArgumentException, both with
    // the same message; a string of spaces passes.
    if (string.isEmpty()) {
      throw new IllegalArgumentException(errorMessage);
    }
    return string;
  }
}
