/*
 * Fixes a component id once and turns message keys into DIAG_GENERAL_ERROR ErrorExceptions. The
 * zero-parameter and one-parameter overloads both pass an array to the array form.
 */
package com.wellerix.support.exceptions;

/**
 * Builds the general errors of one component.
 */
public class ExceptionBuilder {

  private final int m_componentId;

  public ExceptionBuilder(int in_componentId) {
    m_componentId = in_componentId;
  }

  public ErrorException createGeneralException(String in_key) {
    return createGeneralException(in_key, new String[0]);
  }

  public ErrorException createGeneralException(String in_key, String in_param) {
    // A null in_param still gives a one-element array holding null.
    return createGeneralException(in_key, new String[] { in_param });
  }

  public ErrorException createGeneralException(String in_key, String[] in_params) {
    // A null array is turned into an empty one by ErrorException.
    return new ErrorException(DiagState.DIAG_GENERAL_ERROR, m_componentId, in_key, in_params);
  }
}
