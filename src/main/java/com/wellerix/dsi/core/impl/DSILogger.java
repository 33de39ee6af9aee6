package com.wellerix.dsi.core.impl;

import com.wellerix.support.ILogger;
import com.wellerix.support.LogLevel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Locale;

/**
 * A log that appends its messages to the file {logPath}/{name}.log, or writes nothing while its
 * level is OFF.
 */
public class DSILogger implements ILogger {

  private final String m_name;

  private final LogLevel m_level;

  private final String m_logPath;

  private final String m_namespace;

  /**
   * Not final: setLocale can replace it.
   */
  private Locale m_locale = Locale.getDefault();

  /**
   * A log that is OFF.
   */
  public DSILogger(String in_name) {
    this(in_name, LogLevel.OFF, null, "");
  }

  /**
   * A log at the given level under in_logPath (the working directory when null); in_namespace
   * starts each of its lines.
   */
  public DSILogger(String in_prefix, LogLevel in_level, String in_logPath, String in_namespace) {
    m_name = in_prefix;
    m_level = in_level;
    m_logPath = (null == in_logPath) ? "." : in_logPath;
    m_namespace = in_namespace;
  }

  @Override
  public void setLocale(Locale in_locale) {
    m_locale = in_locale;
  }

  @Override
  public LogLevel getLogLevel() {
    return m_level;
  }

  @Override
  public synchronized void log(LogLevel in_level, String in_message) {
    // A message is written only when its level is not OFF and its ordinal is at most this log's
    // level's, so levels declared later in LogLevel count as more detailed.
    if (LogLevel.OFF == in_level || in_level.ordinal() > m_level.ordinal()) {
      return;
    }
    // The file is opened in append mode for each message and closed right after, so earlier lines
    // are kept; synchronized keeps this logger's lines whole.
    try (Writer out = new FileWriter(new File(m_logPath, m_name + ".log"), true)) {
      // Each line is date (yyyy-mm-dd), time (hh:mm:ss), level, namespace and message, ended by
      // the platform line separator.
      out.write(String.format(m_locale, "%1$tF %1$tT %2$s %3$s %4$s%n",
          new Date(), in_level, m_namespace, in_message));
    } catch (IOException e) {
      // A log that cannot be written is not a failure of the caller.
    }
  }
}
