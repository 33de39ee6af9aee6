/*
 * Covers driver loading, the licence check, connecting over binary and SASL transports, closing
 * the session, comments in toNativeSQL, and how connection settings are checked, defaulted and
 * reported missing. startServers creates two ImpalaServerStandIn servers: one without SASL
 * reporting 2.5.0-cdh5, and one with SASL, a fixed user and password, reporting 1.4.1. Tests that
 * only check how settings are resolved use failToConnect. It aims at a port that was just
 * released, so connect parses the settings and then fails at the transport. The shared driver is
 * created before the servers start, and driverLoadsAndOpensImpalaConnections replaces it with the
 * driver it builds.
 */
package com.wellerix.impala.core;

import static com.wellerix.impala.core.BehindLicenceConnection.connect;
import static com.wellerix.impala.core.BehindLicenceConnection.readAll;
import static com.wellerix.impala.core.BehindLicenceConnection.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.jdbc.core.LoginTimeoutConnection;
import com.wellerix.stubs.ImpalaServerStandIn;
import com.wellerix.support.Warning;
import com.wellerix.support.exceptions.ErrorException;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading the driver, connecting to the stand-in and the rules of the connection's settings.
 */
public class ImpalaJDBCConnectionTest {

  private static ImpalaServerStandIn s_binary;

  private static ImpalaServerStandIn s_sasl;

  private static int s_binaryPort;

  private static int s_saslPort;

  @BeforeClass
  public static void startServers() throws Exception {
    BehindLicenceConnection.driver();
    s_binary = new ImpalaServerStandIn("2.5.0-cdh5", false, null, null);
    s_binaryPort = s_binary.start(0);
    s_sasl = new ImpalaServerStandIn("1.4.1", true, "alice", "secret");
    s_saslPort = s_sasl.start(0);
  }

  @AfterClass
  public static void stopServers() throws Exception {
    s_binary.stop();
    s_sasl.stop();
  }

  /**
   * The session's SET values, read back from the server.
   */
  private static Map<String, String> sessionSettings(IHiveClient in_client) throws Exception {
    Map<String, String> settings = new HashMap<String, String>();
    // Each row of the SET result is read as the option name in column 0 and its value in column 1,
    // both cast to String.
    for (List<Object> row : readAll(in_client, in_client.executeStatement("SET", null))) {
      settings.put((String) row.get(0), (String) row.get(1));
    }
    return settings;
  }

  private static boolean hasWarning(LoginTimeoutConnection in_connection, String in_key) {
    // Matches on the message key only, ignoring parameters; any one match is enough.
    for (Warning warning : in_connection.getWarningListener().getWarnings()) {
      if (in_key.equals(warning.getMessageKey())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The settings a connection parsed before it failed to reach a closed port.
   */
  private static BehindLicenceConnection failToConnect(Object... in_keysAndValues)
      throws Exception {
    ConnSettingRequestMap settings = settings(in_keysAndValues);
    // Binding port 0 reserves a free port, and try-with-resources closes it before connect, so
    // nothing listens there and the attempt fails after the settings are parsed.
    try (ServerSocket socket = new ServerSocket(0)) {
      settings.setProperty("Port", new Variant(0, String.valueOf(socket.getLocalPort())));
    }
    settings.setProperty("DatabaseType", new Variant(0, "Impala"));
    settings.setProperty("Host", new Variant(0, "127.0.0.1"));
    // The server type is given as the string "2", the same form settings() produces from the
    // integer 2.
    settings.setProperty("HiveServerType", new Variant(0, "2"));
    BehindLicenceConnection connection = new BehindLicenceConnection();
    try {
      connection.connect(settings);
      fail("The port is closed");
    } catch (ErrorException e) {
      // An ErrorException with any other key fails this assertion, so a settings error cannot pass
      // as a refused port.
      assertEquals("CONN_TRANSPORT_ERR", e.getMessageKeyOrText());
    }
    // Returned so callers can inspect getSettings and the warnings recorded before the failure.
    return connection;
  }

  @Test
  public void driverLoadsAndOpensImpalaConnections() throws Exception {
    ImpalaJDBCDriver driver = new ImpalaJDBCDriver();
    // Constructing the driver makes it the DSIDriverSingleton instance.
    assertSame(driver, DSIDriverSingleton.getInstance());
    assertEquals("02.05.43.1063", driver.getProperty(5).getString());
    LoginTimeoutConnection connection = driver.createEnvironment().createConnection();
    assertTrue(connection instanceof ImpalaJDBCConnection);
    assertEquals("Impala", connection.getProperty(22).getString());
    // Installs this driver as the shared one, so later driver() calls reuse the registered
    // instance instead of building another.
    BehindLicenceConnection.s_driver = driver;
  }

  @Test
  public void connectIsRefusedByTheLicenceCheck() throws Exception {
    // Made through the environment rather than BehindLicenceConnection, so the real
    // ProductInfoHandler validates the licence and refuses.
    LoginTimeoutConnection connection =
        BehindLicenceConnection.driver().createEnvironment().createConnection();
    try {
      connection.connect(settings("DatabaseType", "Impala", "Host", "127.0.0.1",
          "Port", s_binaryPort, "HiveServerType", 2));
      fail("The licence check must refuse");
    } catch (ErrorException e) {
      // getMessage expands the key through the default message source, and the check expects that
      // text, not the bare key, to name the licence file and the product.
      String text = e.getMessage();
      assertTrue(text, text.contains(".lic") && text.contains("Impala JDBC Driver"));
    }
  }

  @Test
  public void connectsOverBinaryWithoutAuthenticationAndSetsUserSettings() throws Exception {
    // mem_limit is not a known connection setting and reaches the session as is; DelegationUID
    // shows up in the SET output as impala.doas.user.
    BehindLicenceConnection connection = connect(s_binaryPort, "AuthMech", 0,
        "mem_limit", "2g", "DelegationUID", "bob");
    HiveJDBCSettings settings = connection.getSettings();
    assertEquals(TransportMode.BINARY, settings.m_transportMode);
    assertEquals("2.5.0-cdh5", settings.m_strServerVersion);
    // The suffix in 2.5.0-cdh5 is ignored for the version line. Optimized insert is on here, where
    // OptimizedInsert is not given.
    assertEquals(ImpalaJDBCServerVersion.Im_2_5_0, settings.m_serverVersion);
    assertTrue(settings.m_optimizedInsert);
    Map<String, String> sessionSettings = sessionSettings(connection.getHiveClient());
    assertEquals("2g", sessionSettings.get("mem_limit"));
    assertEquals("bob", sessionSettings.get("impala.doas.user"));
    connection.disconnect();
    connection.close();
  }

  @Test
  public void connectsOverSaslPlainWithUserAndPassword() throws Exception {
    // AuthMech 3 with UID and PWD gives SASL transport; 1.4.1 maps to Im_1_4_0, and
    // OptimizedInsert 0 turns the flag off.
    BehindLicenceConnection connection = connect(s_saslPort, "AuthMech", 3, "UID", "alice",
        "PWD", "secret", "OptimizedInsert", 0);
    assertEquals(TransportMode.SASL, connection.getSettings().m_transportMode);
    assertEquals(ImpalaJDBCServerVersion.Im_1_4_0, connection.getSettings().m_serverVersion);
    assertFalse(connection.getSettings().m_optimizedInsert);
    connection.disconnect();
    try {
      // A wrong password fails while the transport is set up, with CONN_TRANSPORT_ERR.
      connect(s_saslPort, "AuthMech", 3, "UID", "alice", "PWD", "wrong");
      fail("The password is wrong");
    } catch (ErrorException e) {
      assertEquals("CONN_TRANSPORT_ERR", e.getMessageKeyOrText());
    }
  }

  @Test
  public void disconnectClosesTheSession() throws Exception {
    BehindLicenceConnection connection = connect(s_binaryPort, "AuthMech", 0);
    connection.disconnect();
    try {
      // The client object is still reachable after disconnect, but running a statement on it fails
      // with SERVER_OPERATION_ERR.
      connection.getHiveClient().executeStatement("SELECT 1", null);
      fail("The session is closed");
    } catch (ErrorException e) {
      assertEquals("SERVER_OPERATION_ERR", e.getMessageKeyOrText());
    }
    connection.close();
    // The thread pool is checked only after close, which follows disconnect.
    assertTrue(connection.getThreadPool().isShutdown());
  }

  @Test
  public void toNativeSqlKeepsCommentsOnlyForServersWithHints() throws Exception {
    // One block comment, a -- inside a quoted string, and a line comment before the newline.
    String sql = "SELECT /* +SHUFFLE */ 'a -- b' -- note\nFROM t";
    BehindLicenceConnection connection = connect(s_binaryPort, "AuthMech", 0);
    // Over the binary connection the text comes back unchanged, comments included.
    assertEquals(sql, connection.toNativeSQL(sql));
    connection.disconnect();
    connection = connect(s_saslPort, "AuthMech", 3, "UID", "alice", "PWD", "secret");
    assertEquals("SELECT  'a -- b' \nFROM t", connection.toNativeSQL(sql));
    connection.disconnect();
  }

  @Test
  public void updateConnectionSettingsAsksForWhatIsMissing() throws Exception {
    // Each call uses a fresh connection. In the response TRUE marks a required setting, FALSE an
    // optional one, and null one not asked for; without HiveServerType, UID is not asked for even
    // with AuthMech 3.
    ConnSettingResponseMap response = new BehindLicenceConnection()
        .updateConnectionSettings(settings("DatabaseType", "Impala", "AuthMech", 3));
    Map<String, Boolean> missing = response.getProperties();
    assertEquals(Boolean.TRUE, missing.get("Host"));
    assertEquals(Boolean.TRUE, missing.get("Port"));
    assertEquals(Boolean.FALSE, missing.get("transportMode"));
    assertNull(missing.get("UID"));
    response = new BehindLicenceConnection().updateConnectionSettings(settings(
        "DatabaseType", "Impala", "HiveServerType", 2, "AuthMech", 3));
    // With HiveServerType 2 and AuthMech 3, UID and PWD become required and no SSL trust store is
    // asked for.
    assertEquals(Boolean.TRUE, response.getProperties().get("UID"));
    assertEquals(Boolean.TRUE, response.getProperties().get("PWD"));
    assertNull(response.getProperties().get("SSLTrustStore"));
    response = new BehindLicenceConnection().updateConnectionSettings(settings(
        "DatabaseType", "Impala", "HiveServerType", 2, "AuthMech", 5));
    // AuthMech 5 adds SSLTrustStore as optional and still requires PWD.
    assertEquals(Boolean.FALSE, response.getProperties().get("SSLTrustStore"));
    assertEquals(Boolean.TRUE, response.getProperties().get("PWD"));
    response = new BehindLicenceConnection().updateConnectionSettings(settings(
        "DatabaseType", "Impala", "HiveServerType", 2, "AuthMech", 1, "transportMode", "binary"));
    // AuthMech 1 over binary transport does not ask for KrbServiceName.
    assertNull(response.getProperties().get("KrbServiceName"));
  }

  @Test
  public void authMechAndTransportModeAreResolved() throws Exception {
    // AuthMech 4 resolves to NOAUTH over binary transport with SSL enabled.
    HiveJDBCSettings settings = failToConnect("AuthMech", 4, "UID", "x").getSettings();
    assertEquals(AuthMech.NOAUTH, settings.m_authMech);
    assertEquals(TransportMode.BINARY, settings.m_transportMode);
    assertTrue(settings.m_enableSSL);
    // AuthMech 5 resolves to UIDPWD over SASL transport.
    settings = failToConnect("AuthMech", 5, "UID", "x", "PWD", "y").getSettings();
    assertEquals(AuthMech.UIDPWD, settings.m_authMech);
    assertEquals(TransportMode.SASL, settings.m_transportMode);
    // AuthMech 2 over binary transport is replaced by NOAUTH, with a CONN_AUTH_MECH_SET_TO_DEFAULT
    // warning.
    BehindLicenceConnection connection = failToConnect("transportMode", "binary", "AuthMech", 2);
    assertEquals(AuthMech.NOAUTH, connection.getSettings().m_authMech);
    assertTrue(hasWarning(connection, "CONN_AUTH_MECH_SET_TO_DEFAULT"));
    // An unsupported transportMode value falls back to SASL with SASL_PLAIN_UID and the user name
    // anonymous, and posts CONN_INVALID_TRANSPORT_MODE_ERROR.
    connection = failToConnect("transportMode", "http");
    assertEquals(TransportMode.SASL, connection.getSettings().m_transportMode);
    assertEquals(AuthMech.SASL_PLAIN_UID, connection.getSettings().m_authMech);
    assertEquals("anonymous", connection.getSettings().m_username);
    assertTrue(hasWarning(connection, "CONN_INVALID_TRANSPORT_MODE_ERROR"));
  }

  @Test
  public void badValuesFallBackToDefaultsWithAWarning() throws Exception {
    // A non-numeric block size falls back to 10000 and a negative socket timeout to 0, each with
    // its own warning; connect still goes on to the transport.
    BehindLicenceConnection connection =
        failToConnect("RowsFetchedPerBlock", "many", "SocketTimeOut", -5);
    assertEquals(10000, connection.getSettings().m_rowsFetchedPerBlock);
    assertEquals(0, connection.getSettings().m_timeout);
    assertTrue(hasWarning(connection, "CONN_ROWSFETCHEDPERBLOCK_ERR"));
    assertTrue(hasWarning(connection, "CONN_SOCKETTIMEOUT_ERR"));
    // A non-numeric AuthMech resolves to SASL_PLAIN_UID, and krbAuthType 7 is rejected with a
    // warning rather than an error.
    connection = failToConnect("AuthMech", "x", "krbAuthType", 7);
    assertEquals(AuthMech.SASL_PLAIN_UID, connection.getSettings().m_authMech);
    assertTrue(hasWarning(connection, "CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE"));
    try {
      // Unlike the values above, an unusable ssl value is an error: connect throws CONN_CONF_ERROR
      // even though this port is listening.
      new BehindLicenceConnection().connect(settings("DatabaseType", "Impala",
          "Host", "127.0.0.1", "Port", s_binaryPort, "HiveServerType", 2, "ssl", "yes"));
      fail("ssl must be 0 or 1");
    } catch (ErrorException e) {
      assertEquals("CONN_CONF_ERROR", e.getMessageKeyOrText());
    }
  }

  @Test
  public void aMissingRequiredSettingIsNamed() throws Exception {
    try {
      // With Host left out, the error's first parameter names the setting, and getMessage fills
      // that name into the text.
      new BehindLicenceConnection().connect(settings("DatabaseType", "Impala",
          "HiveServerType", 2, "Port", 21050));
      fail("Host is required");
    } catch (ErrorException e) {
      assertEquals("Host", e.getMessageParams()[0]);
      assertTrue(e.getMessage(), e.getMessage().contains("Host"));
    }
  }

  @Test
  public void parseServerVersionMapsEachLine() {
    ImpalaJDBCServerVersionUtils utils = new ImpalaJDBCServerVersionUtils();
    // Text after the numbers is ignored, as in 2.3.0-cdh5.5 and 1.3.0rc. Versions between known
    // ones map to a lower known line: 1.2.9 to Im_1_2_4, 1.3.2 to Im_1_3_1, 1.7 to Im_1_4_3, 2.0.5
    // to Im_2_0_1.
    assertEquals(ImpalaJDBCServerVersion.Im_2_3_0, utils.parseServerVersion("2.3.0-cdh5.5"));
    assertEquals(ImpalaJDBCServerVersion.Im_1_2_4, utils.parseServerVersion("1.2.9"));
    assertEquals(ImpalaJDBCServerVersion.Im_1_3_0, utils.parseServerVersion("1.3.0rc"));
    assertEquals(ImpalaJDBCServerVersion.Im_1_3_1, utils.parseServerVersion("1.3.2"));
    assertEquals(ImpalaJDBCServerVersion.Im_1_4_3, utils.parseServerVersion("1.7"));
    assertEquals(ImpalaJDBCServerVersion.Im_2_0_1, utils.parseServerVersion("2.0.5"));
    // Both 3.1.0 and the unparseable x.y map to Im_2_5_0, while 0.9 maps to Im_1_0_1.
    assertEquals(ImpalaJDBCServerVersion.Im_2_5_0, utils.parseServerVersion("3.1.0"));
    assertEquals(ImpalaJDBCServerVersion.Im_2_5_0, utils.parseServerVersion("x.y"));
    assertEquals(ImpalaJDBCServerVersion.Im_1_0_1, utils.parseServerVersion("0.9"));
  }
}
