package com.wellerix.support.exceptions;

/**
 * Helpers for locating the resources of exceptions.
 */
public class ExceptionUtilities {

  /**
   * The package name of the class, where its message bundles lie.
   */
  public static String getPackageName(Class<?> in_class) {
    // Example: a class in com.wellerix.support gives "com.wellerix.support".
    return in_class.getPackage().getName();
  }
}
