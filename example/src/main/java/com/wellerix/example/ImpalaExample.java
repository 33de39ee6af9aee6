/*
 * Opens a connection from the Impala driver, connects with the database type, host, port and
 * server type given as Variant strings, and prints whether it connected or why it was refused. It
 * then asks the connection which settings are still needed when only the database type is given,
 * and prints that answer.
 */
package com.wellerix.example;

import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.impala.core.ImpalaJDBCDriver;
import com.wellerix.jdbc.core.LoginTimeoutConnection;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Connects to a server (the stand-in of stubs/) and prints what the driver answers.
 *
 * Usage: ImpalaExample PORT [HOST]
 */
public class ImpalaExample {

  public static void main(String[] args) throws ErrorException {
    // The connection comes from the environment the driver creates, not from the driver itself.
    LoginTimeoutConnection connection =
        new ImpalaJDBCDriver().createEnvironment().createConnection();

    ConnSettingRequestMap settings = new ConnSettingRequestMap();
    settings.setProperty("DatabaseType", new Variant(0, "Impala"));
    // The host is the second argument when there is one, otherwise the loopback address.
    settings.setProperty("Host", new Variant(0, (1 < args.length) ? args[1] : "127.0.0.1"));
    // The port is the first argument, so the program needs at least one argument.
    settings.setProperty("Port", new Variant(0, args[0]));
    settings.setProperty("HiveServerType", new Variant(0, "2"));
    // A refused connect is printed rather than thrown, so the settings query below still runs.
    try {
      connection.connect(settings);
      System.out.println("Connected");
    } catch (ErrorException e) {
      System.out.println("Connect refused: " + e.getMessage());
    }

    // A separate map holding only the database type, so the answer lists every other setting the
    // driver wants.
    ConnSettingRequestMap onlyType = new ConnSettingRequestMap();
    onlyType.setProperty("DatabaseType", new Variant(0, "Impala"));
    System.out.println("Still to give (true: required, false: optional): "
        + connection.updateConnectionSettings(onlyType).getProperties());
  }
}
