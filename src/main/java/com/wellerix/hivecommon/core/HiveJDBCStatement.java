package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;

/**
 * A statement of a HiveJDBCCommonConnection. Canceling it is seen by every execution context set
 * to it, whose fetch then cancels the operation on the server.
 */
public class HiveJDBCStatement implements IStatement {

  private final HiveJDBCCommonConnection m_connection;

  /**
   * Volatile because cancel and isCanceled can run on different threads; the flag is never reset,
   * so a canceled statement stays canceled.
   */
  private volatile boolean m_isCanceled = false;

  public HiveJDBCStatement(HiveJDBCCommonConnection in_connection,
      ConnSettingRequestMap in_requestMap) {
    m_connection = in_connection;
  }

  /**
   * The connection's log.
   */
  public ILogger getLog() {
    // Asked of the connection on every call, so this always follows whatever log the connection
    // currently returns.
    return m_connection.getConnectionLog();
  }

  @Override
  public boolean isCanceled() {
    return m_isCanceled;
  }

  @Override
  public void cancel() {
    LogUtilities.logFunctionEntrance(getLog());
    m_isCanceled = true;
  }
}
