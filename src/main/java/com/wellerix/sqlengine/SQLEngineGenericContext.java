package com.wellerix.sqlengine;

import com.wellerix.support.DSMessageSource;

/**
 * Process-wide context of the SQL engine: the message source its errors are loaded from.
 */
public class SQLEngineGenericContext {

  /**
   * Volatile so a source set on one thread is seen by all of them; null until it is set.
   */
  private static volatile DSMessageSource s_defaultMsgSource;

  public static void setDefaultMsgSource(DSMessageSource in_source) {
    s_defaultMsgSource = in_source;
  }

  public static DSMessageSource getDefaultMsgSource() {
    return s_defaultMsgSource;
  }
}
