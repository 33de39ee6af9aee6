package com.wellerix.support.exceptions;

/**
 * The diagnostic states that an ErrorException reports.
 */
public enum DiagState {
  /**
   * The state that ExceptionBuilder gives every error it builds.
   */
  DIAG_GENERAL_ERROR,
  DIAG_CONN_TIMEOUT_EXPIRED
}
