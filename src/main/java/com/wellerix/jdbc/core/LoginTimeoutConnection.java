package com.wellerix.jdbc.core;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.exceptions.BadAuthException;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.WarningListener;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Base of a connection whose connect is bounded by the login timeout of DriverManager.
 */
public abstract class LoginTimeoutConnection {

  /**
   * The locale is fixed at construction; later changes to the default locale do not reach this
   * connection.
   */
  private final Locale m_locale = Locale.getDefault();

  private final WarningListener m_warningListener;

  private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

  protected LoginTimeoutConnection(IEnvironment in_environment) throws ErrorException {
    // A DSDriver must already be constructed, because the message source comes from
    // DSIDriverSingleton.
    m_warningListener =
        new WarningListener(DSIDriverSingleton.getInstance().getMessageSource(), m_locale);
  }

  /**
   * Runs establishConnection with DriverManager.getLoginTimeout() seconds as the limit (none when
   * 0) and hands any failure to handleException.
   */
  public void connect(final ConnSettingRequestMap in_requestMap) throws ErrorException {
    // The timeout is read once, and the same value bounds the wait and is passed to
    // establishConnection.
    final int loginTimeoutSecs = DriverManager.getLoginTimeout();
    // Each connect gets its own single-thread executor, so connects on different connections never
    // wait on one another.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Future<Void> connecting = executor.submit(() -> {
      establishConnection(in_requestMap, loginTimeoutSecs);
      return null;
    });
    try {
      // Zero or a negative value means no limit, so the wait can be unbounded.
      if (0 < loginTimeoutSecs) {
        connecting.get(loginTimeoutSecs, TimeUnit.SECONDS);
      } else {
        connecting.get();
      }
    } catch (Exception e) {
      // cancel(true) interrupts the worker, but establishConnection keeps running if it ignores
      // interrupts. An InterruptedException of the calling thread also lands here and becomes
      // CONN_GENERAL_ERR.
      connecting.cancel(true);
      handleException(e);
    } finally {
      // shutdown neither waits for nor stops a running task; it only lets the thread end once the
      // task finishes.
      executor.shutdown();
    }
  }

  /**
   * Turns a failure of connect into an ErrorException: an expired login timeout into
   * CONN_LOGINTIMEOUT_ERR, an ErrorException cause as it is, anything else into CONN_GENERAL_ERR.
   */
  public void handleException(Exception in_exception) throws ErrorException {
    if (in_exception instanceof TimeoutException) {
      // The timeout is read again here, so the message shows the current value, e.g. "30 s".
      throw new ErrorException(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, DSDriver.JDBC_ERROR,
          CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(),
          new String[] { DriverManager.getLoginTimeout() + " s" });
    }
    // Failures of establishConnection arrive wrapped in ExecutionException, so the wrapper is
    // removed before the type checks.
    Throwable cause = (in_exception instanceof ExecutionException)
        ? in_exception.getCause() : in_exception;
    if (cause instanceof ErrorException) {
      throw (ErrorException) cause;
    }
    ErrorException errorException = new ErrorException(DiagState.DIAG_GENERAL_ERROR,
        DSDriver.JDBC_ERROR, CommonJDBCMessageKey.CONN_GENERAL_ERR.name(),
        new String[] { String.valueOf(cause) });
    // The original failure is kept as the cause, so its stack trace is not lost.
    errorException.initCause(cause);
    throw errorException;
  }

  public abstract void establishConnection(ConnSettingRequestMap in_requestMap,
      int in_loginTimeoutSecs) throws ErrorException, BadAuthException;

  public abstract IStatement createStatement() throws ErrorException;

  public abstract void disconnect() throws ErrorException;

  public abstract void close();

  public abstract String toNativeSQL(String in_string);

  public abstract ConnSettingResponseMap updateConnectionSettings(
      ConnSettingRequestMap in_requestMap) throws ErrorException;

  public abstract ILogger getConnectionLog();

  public WarningListener getWarningListener() {
    return m_warningListener;
  }

  public Locale getLocale() {
    return m_locale;
  }

  public Variant getProperty(int in_key) {
    return m_properties.get(in_key);
  }

  public void setProperty(int in_key, Variant in_value) throws ErrorException {
    m_properties.put(in_key, in_value);
  }

  /**
   * The setting's value; a missing setting is an ErrorException naming it.
   */
  protected Variant getRequiredSetting(String in_key, ConnSettingRequestMap in_requestMap)
      throws ErrorException {
    Variant value = in_requestMap.getProperty(in_key);
    // Only a missing key counts; a present Variant is returned whatever its value.
    if (null == value) {
      throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, DSDriver.JDBC_ERROR,
          CommonJDBCMessageKey.CONN_SETTING_REQUIRED_ERR.name(), new String[] { in_key });
    }
    return value;
  }

  /**
   * The setting's value, or null when it is not given.
   */
  protected Variant getOptionalSetting(String in_key, ConnSettingRequestMap in_requestMap) {
    return in_requestMap.getProperty(in_key);
  }

  /**
   * Marks the setting as required in the response map when it is not given.
   */
  protected void verifyRequiredSetting(String in_key, ConnSettingRequestMap in_requestMap,
      ConnSettingResponseMap out_responseMap) {
    if (null == in_requestMap.getProperty(in_key)) {
      // In the response map, true marks a required setting and false an optional one.
      out_responseMap.setProperty(in_key, true);
    }
  }

  /**
   * Marks the setting as optional in the response map when it is not given.
   */
  protected void verifyOptionalSetting(String in_key, ConnSettingRequestMap in_requestMap,
      ConnSettingResponseMap out_responseMap) {
    if (null == in_requestMap.getProperty(in_key)) {
      // false marks the setting as optional; a setting that is given is never added to the
      // response map.
      out_responseMap.setProperty(in_key, false);
    }
  }
}
