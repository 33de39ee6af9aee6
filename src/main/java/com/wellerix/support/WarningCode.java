package com.wellerix.support;

/**
 * The kinds of warnings posted to an IWarningListener.
 */
public enum WarningCode {
  /**
   * The only kind, so warnings are told apart by their message key.
   */
  GENERAL_WARNING
}
