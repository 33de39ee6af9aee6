/*
 * Holds a warning's code, component id, message key and parameters in final fields. Only the key
 * can be read back, and listeners and tests match warnings by it.
 */
package com.wellerix.support;

/**
 * A warning of a component, given by a message key and its parameters.
 */
public class Warning {

  private final WarningCode m_code;

  private final int m_componentId;

  private final String m_messageKey;

  private final String[] m_messageParams;

  public Warning(WarningCode in_code, int in_componentId, String in_messageKey) {
    // Passes an empty array, so this form never stores null parameters.
    this(in_code, in_componentId, in_messageKey, new String[0]);
  }

  public Warning(
      WarningCode in_code,
      int in_componentId,
      String in_messageKey,
      String[] in_messageParams) {
    m_code = in_code;
    m_componentId = in_componentId;
    m_messageKey = in_messageKey;
    // The array is stored as given, not copied, so the caller's later changes show through.
    m_messageParams = in_messageParams;
  }

  public String getMessageKey() {
    return m_messageKey;
  }
}
