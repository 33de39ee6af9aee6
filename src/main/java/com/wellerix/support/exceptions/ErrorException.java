package com.wellerix.support.exceptions;

import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.support.DSMessageSource;

import java.util.Locale;

/**
 * An error of a component, given by a message key (or a plain text) and its parameters.
 */
public class ErrorException extends Exception {

  private static final long serialVersionUID = 1L;

  private final DiagState m_diagState;

  private final int m_componentId;

  private final String m_messageKeyOrText;

  private final String[] m_messageParams;

  public ErrorException(
      DiagState in_diagState,
      int in_componentId,
      String in_messageKeyOrText,
      String[] in_messageParams) {
    // The key becomes Throwable's detail message, but getMessage is overridden to load the text.
    super(in_messageKeyOrText);
    m_diagState = in_diagState;
    m_componentId = in_componentId;
    m_messageKeyOrText = in_messageKeyOrText;
    // Null parameters become an empty array, so loading never meets a null.
    m_messageParams = (null == in_messageParams) ? new String[0] : in_messageParams;
  }

  public DiagState getDiagState() {
    return m_diagState;
  }

  public String getMessageKeyOrText() {
    return m_messageKeyOrText;
  }

  public String[] getMessageParams() {
    // The array itself, not a copy.
    return m_messageParams;
  }

  /**
   * The error's text, loaded from the message source.
   */
  public String loadMessage(Locale in_locale, DSMessageSource in_source) {
    // The source's rules apply: a key it lacks comes back as the text itself.
    return in_source.loadMessage(in_locale, m_componentId, m_messageKeyOrText, m_messageParams);
  }

  /**
   * The error's text from the default message source, or its key while there is none.
   */
  @Override
  public String getMessage() {
    DSMessageSource source = SQLEngineGenericContext.getDefaultMsgSource();
    // Loaded anew on each call, in the JVM's default locale.
    return (null == source) ? m_messageKeyOrText : loadMessage(Locale.getDefault(), source);
  }
}
