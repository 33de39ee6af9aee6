package com.wellerix.support;

/**
 * Log levels, from the least to the most detailed.
 */
public enum LogLevel {
  OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE;

  /**
   * Takes a level's number (0 for OFF to 6 for TRACE) or its name; anything else is OFF.
   */
  public static LogLevel getLogLevel(String in_level) {
    // Example: " 3 " and "warning" both give WARNING. The number matches only with no sign or
    // leading zero, and a null level throws on trim.
    for (LogLevel level : values()) {
      if (level.name().equalsIgnoreCase(in_level.trim())
          || Integer.toString(level.ordinal()).equals(in_level.trim())) {
        return level;
      }
    }
    return OFF;
  }
}
