package com.wellerix.impala.core;

import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.jdbc.core.LoginTimeoutConnection;
import com.wellerix.support.exceptions.ErrorException;

/**
 * The environment of the Impala driver; it opens Impala connections.
 */
public class ImpalaJDBCEnvironment implements IEnvironment {

  /**
   * The driver argument is not kept; each connection is given only this environment.
   */
  public ImpalaJDBCEnvironment(ImpalaJDBCDriver in_driver) {
  }

  @Override
  public LoginTimeoutConnection createConnection() throws ErrorException {
    // Each call builds a new connection that is not yet connected.
    return new ImpalaJDBCConnection(this);
  }
}
