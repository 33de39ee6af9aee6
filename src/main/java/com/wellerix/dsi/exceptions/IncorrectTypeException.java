package com.wellerix.dsi.exceptions;

import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * A value that cannot be converted to the type asked for.
 */
public class IncorrectTypeException extends ErrorException {

  private static final long serialVersionUID = 1L;

  public IncorrectTypeException(int in_componentId, String in_messageKey, String[] in_messageParams) {
    // Always reported with the general-error state; the message key and parameters give the text.
    super(DiagState.DIAG_GENERAL_ERROR, in_componentId, in_messageKey, in_messageParams);
  }
}
