package com.wellerix.support;

import java.util.Locale;

/**
 * A log that writes the messages its level lets through.
 */
public interface ILogger {

  /**
   * Sets the locale of the log's messages.
   */
  void setLocale(Locale in_locale);

  /**
   * The most detailed level this log writes; OFF writes nothing.
   */
  LogLevel getLogLevel();

  /**
   * Writes the message when in_level is enabled for this log.
   */
  void log(LogLevel in_level, String in_message);
}
