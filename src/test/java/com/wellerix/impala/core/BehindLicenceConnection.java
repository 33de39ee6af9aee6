/*
 * ImpalaJDBCConnection subclass for tests whose product info handler does no licence validation,
 * plus static helpers the tests share. driver() lazily creates one ImpalaJDBCDriver that every
 * instance's environment reuses. settings() turns key and value pairs into a request map, and
 * connect() puts the database type, loopback host, given port and server type in front of the
 * caller's pairs. readAll() drains a result set through the client's row buffer.
 */
package com.wellerix.impala.core;

import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.hivecommon.api.CurrentBufferContext;
import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.jdbc.common.ProductInfoHandler;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * The tests' own connection, which begins behind the licence check, and the stand-in servers it
 * connects to.
 */
public class BehindLicenceConnection extends ImpalaJDBCConnection {

  /**
   * Package-visible so a test can install a driver it built itself; driver() then returns that one
   * instead of creating another.
   */
  static ImpalaJDBCDriver s_driver;

  public BehindLicenceConnection() throws ErrorException {
    super(new ImpalaJDBCEnvironment(driver()));
  }

  /**
   * Synchronized so concurrent first calls create only one driver.
   */
  static synchronized ImpalaJDBCDriver driver() throws ErrorException {
    if (null == s_driver) {
      s_driver = new ImpalaJDBCDriver();
    }
    return s_driver;
  }

  @Override
  protected ProductInfoHandler getProductInfoHandler() {
    // validateLicense does nothing here, so connect passes the licence step; connections made by
    // driver().createEnvironment().createConnection() keep the real check.
    return new ProductInfoHandler("test.lic", "test") {
      @Override
      public void validateLicense() {
      }
    };
  }

  /**
   * Settings from key and value pairs, each value given as a string.
   */
  static ConnSettingRequestMap settings(Object... in_keysAndValues) {
    ConnSettingRequestMap settings = new ConnSettingRequestMap();
    // Reads pairs two at a time, so an odd count makes the last key read past the end and throw
    // ArrayIndexOutOfBoundsException; String.valueOf turns 2 into "2" and null into "null".
    for (int i = 0; i < in_keysAndValues.length; i += 2) {
      settings.setProperty((String) in_keysAndValues[i],
          new Variant(0, String.valueOf(in_keysAndValues[i + 1])));
    }
    return settings;
  }

  /**
   * A connection to the stand-in on the port with the extra settings.
   */
  static BehindLicenceConnection connect(int in_port, Object... in_keysAndValues)
      throws Exception {
    // Eight slots for the four fixed pairs, then the caller's pairs; for connect(p, "AuthMech", 0)
    // the array holds 10 entries.
    Object[] keysAndValues = new Object[in_keysAndValues.length + 8];
    System.arraycopy(new Object[] { "DatabaseType", "Impala", "Host", "127.0.0.1",
        "Port", in_port, "HiveServerType", 2 }, 0, keysAndValues, 0, 8);
    System.arraycopy(in_keysAndValues, 0, keysAndValues, 8, in_keysAndValues.length);
    BehindLicenceConnection connection = new BehindLicenceConnection();
    connection.connect(settings(keysAndValues));
    return connection;
  }

  /**
   * All the rows of the context's result set, block by block, each value as getData gives it.
   */
  static List<List<Object>> readAll(IHiveClient in_client, HiveExecutionContext in_context)
      throws ErrorException {
    int columnCount = in_client.getResultSetMetadata(in_context).size();
    CurrentBufferContext current = new CurrentBufferContext();
    current.m_currentBuffer = in_client.makeRowsetBuffer();
    current.m_columnTypes = in_context.m_columnTypes;
    List<List<Object>> rows = new ArrayList<List<Object>>();
    // The do-while fetches the first block before hasMoreRows is asked, then keeps fetching until
    // the buffer reports no more rows.
    do {
      in_client.fetchRows(in_context, current.m_currentBuffer);
      // parseRow receives only the context, so the loop index is kept in the context's field
      // rather than in a local.
      for (current.m_currentRowInBuffer = 0;
          current.m_currentRowInBuffer < current.m_currentBuffer.getRowCount();
          ++current.m_currentRowInBuffer) {
        in_client.parseRow(current);
        List<Object> row = new ArrayList<Object>();
        for (int column = 0; column < columnCount; ++column) {
          DataWrapper value = new DataWrapper();
          // Each value gets a fresh DataWrapper, so a value from an earlier column cannot carry
          // over.
          in_client.getData(column, current.m_currentRowInBuffer, 0, value, current);
          row.add(value.getObject());
        }
        rows.add(row);
      }
    } while (current.m_currentBuffer.hasMoreRows());
    return rows;
  }
}
