package com.wellerix.dsi.core.interfaces;

import com.wellerix.jdbc.core.LoginTimeoutConnection;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The environment of a driver, which opens its connections.
 */
public interface IEnvironment {

  /**
   * The caller then passes the settings to the returned connection through connect.
   */
  LoginTimeoutConnection createConnection() throws ErrorException;
}
