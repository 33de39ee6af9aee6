/*
 * Collects the warnings posted to it, in arrival order, and hands out copies of the list. It also
 * carries the message source and locale a caller needs to turn warning keys into text.
 */
package com.wellerix.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the posted warnings so a caller can read them.
 */
public class WarningListener implements IWarningListener {

  /**
   * Guarded by this object's monitor, which both postWarning and getWarnings hold.
   */
  private final List<Warning> m_warnings = new ArrayList<Warning>();

  private final DSMessageSource m_messageSource;

  private final Locale m_locale;

  public WarningListener(DSMessageSource in_messageSource, Locale in_locale) {
    m_messageSource = in_messageSource;
    m_locale = in_locale;
  }

  @Override
  public synchronized void postWarning(Warning in_warning) {
    m_warnings.add(in_warning);
  }

  /**
   * The warnings posted so far, oldest first.
   */
  public synchronized List<Warning> getWarnings() {
    // A copy, so a caller can iterate while other threads keep posting.
    return new ArrayList<Warning>(m_warnings);
  }

  @Override
  public DSMessageSource getMessageSource() {
    return m_messageSource;
  }

  @Override
  public Locale getLocale() {
    return m_locale;
  }
}
