/*
 * Writes one INFO line listing the connection's settings and the driver version, with the password
 * masked. Nothing is built or logged without a logger or below INFO.
 */
package com.wellerix.jdbc.common;

import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogLevel;

import java.util.Iterator;

/**
 * Helpers shared by the connections.
 */
public class CommonCoreUtils {

  /**
   * Logs the connection's settings, never the value of PWD, and the driver's version.
   */
  public static void logConnectionFunctionEntrance(ILogger in_log,
      ConnSettingRequestMap in_requestMap, int in_major, int in_minor, int in_hotFix,
      int in_build) {
    // Returns before any work when there is no logger or the logger's level has a lower ordinal
    // than INFO.
    if (null == in_log || LogLevel.INFO.ordinal() > in_log.getLogLevel().ordinal()) {
      return;
    }
    StringBuilder settings = new StringBuilder();
    Iterator<String> keys = in_requestMap.getKeysIterator();
    while (keys.hasNext()) {
      String key = keys.next();
      // The key is compared ignoring case, so "pwd" is masked too; every other value is logged as
      // its string.
      settings.append(key).append('=').append(
          "PWD".equalsIgnoreCase(key) ? "****" : in_requestMap.getProperty(key).getString());
      // The separator goes only between pairs, for example "UID=u1, PWD=****".
      settings.append(keys.hasNext() ? ", " : "");
    }
    // The version parts are joined with dots, for example 2.6.1.1001.
    in_log.log(LogLevel.INFO, "Connecting with {" + settings + "}, driver version "
        + in_major + "." + in_minor + "." + in_hotFix + "." + in_build);
  }
}
