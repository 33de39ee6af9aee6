/*
 * An ErrorException in the general-error state. HS2Client throws it when polling is interrupted
 * and stores it in the buffer when a canceled statement is fetched.
 */
package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The operation was canceled.
 */
public class OperationCanceledException extends ErrorException {

  private static final long serialVersionUID = 1L;

  public OperationCanceledException(int in_componentId, String in_messageKey, String[] in_messageParams) {
    super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, in_messageParams);
  }
}
