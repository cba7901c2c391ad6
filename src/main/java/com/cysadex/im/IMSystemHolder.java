package com.cysadex.im;

/**
 * Holds the chat system in use. It is null until the chat engine sets one.
 */
public class IMSystemHolder {
  private static volatile IMSystem imSystem;

  private IMSystemHolder() { }

  public static IMSystem getIMSystem() {
    return imSystem;
  }

  public static void setIMSystem(IMSystem system) {
    imSystem = system;
  }
}
