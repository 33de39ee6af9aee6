package com.wellerix.support;

import java.util.Locale;

/**
 * Receives the warnings of a connection.
 */
public interface IWarningListener {

  void postWarning(Warning in_warning);

  /**
   * The source and locale that the keys of posted warnings are loaded from.
   */
  DSMessageSource getMessageSource();

  Locale getLocale();
}
