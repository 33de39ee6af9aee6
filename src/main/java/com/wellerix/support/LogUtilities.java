package com.wellerix.support;

import java.util.Arrays;

/**
 * Helpers that write to a log only when its level lets them.
 */
public class LogUtilities {

  /**
   * Logs the calling method and its parameters at TRACE level.
   */
  public static void logFunctionEntrance(ILogger in_log, Object... in_params) {
    // Only at TRACE, so the stack walk and the string building cost nothing at other levels.
    if (null != in_log && LogLevel.TRACE == in_log.getLogLevel()) {
      // Element 0 is this method and element 1 is its caller.
      StackTraceElement caller = new Throwable().getStackTrace()[1];
      in_log.log(LogLevel.TRACE, caller.getClassName() + "." + caller.getMethodName()
          + Arrays.deepToString(in_params));
    }
  }

  /**
   * Logs the message at DEBUG level.
   */
  public static void logDebug(String in_message, ILogger in_log) {
    // No level check here: the logger's own level decides whether the message is written.
    if (null != in_log) {
      in_log.log(LogLevel.DEBUG, in_message);
    }
  }
}
