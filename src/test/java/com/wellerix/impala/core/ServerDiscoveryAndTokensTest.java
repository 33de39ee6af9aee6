/*
 * Checks delegation tokens, the login timeout, ZooKeeper discovery and a client made by
 * ExtendedHS2Factory against one local server that reports 2.5.0, uses no SASL and takes any user.
 * The server is started once for the whole class. The discovery test also runs an in-process
 * ZooKeeper server and registers server addresses as znode names. Ports taken from closedPort
 * serve as servers that nobody listens on.
 */
package com.wellerix.impala.core;

import static com.wellerix.impala.core.BehindLicenceConnection.connect;
import static com.wellerix.impala.core.BehindLicenceConnection.readAll;
import static com.wellerix.impala.core.BehindLicenceConnection.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.hivecommon.api.ExtendedHS2Client;
import com.wellerix.hivecommon.api.ExtendedHS2Factory;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.stubs.ImpalaServerStandIn;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Arrays;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Delegation tokens, the login timeout, ZooKeeper discovery and ExtendedHS2Factory.
 */
public class ServerDiscoveryAndTokensTest {

  private static ImpalaServerStandIn s_server;

  private static int s_port;

  @BeforeClass
  public static void startServer() throws Exception {
    BehindLicenceConnection.driver();
    s_server = new ImpalaServerStandIn("2.5.0", false, null, null);
    s_port = s_server.start(0);
  }

  @AfterClass
  public static void stopServer() throws Exception {
    s_server.stop();
  }

  /**
   * Returns a port that was free when checked and is closed again, so a connection to it is
   * refused.
   */
  private static int closedPort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  public void delegationTokensAreIssuedRenewedAndCanceled() throws Exception {
    BehindLicenceConnection connection = connect(s_port, "AuthMech", 0);
    String token = connection.getDelegationToken("alice", "bob");
    // The server draws 20 random bytes, whose Base64 form has 28 characters ending in one =; the
    // 27-character pattern expects that padding stripped and + and / turned into - and _.
    assertTrue(token, token.matches("[A-Za-z0-9_-]{27}"));
    connection.renewDelegationToken(token);
    connection.cancelDelegationToken(token);
    try {
      // Canceling removed the token from the server, so renewing it now fails.
      connection.renewDelegationToken(token);
      fail("The token is canceled");
    } catch (ErrorException e) {
      assertEquals("RENEW_DELEGATION_TOKEN_ERR", e.getMessageKeyOrText());
      assertTrue(e.getMessage(), e.getMessage().contains("Unknown delegation token"));
    }
    try {
      // A value that was never issued is unknown as well, and canceling it fails with the cancel
      // key.
      connection.cancelDelegationToken("unknown");
      fail("The token is unknown");
    } catch (ErrorException e) {
      assertEquals("CANCEL_DELEGATION_TOKEN_ERR", e.getMessageKeyOrText());
    }
    connection.disconnect();
  }

  @Test
  public void aServerThatNeverAnswersExpiresTheLoginTimeout() throws Exception {
    // Nothing ever accepts from this socket, so the connection is made but the server never
    // answers.
    try (ServerSocket silent = new ServerSocket(0)) {
      // DriverManager's login timeout holds for the whole JVM, hence the reset to 0 in finally.
      DriverManager.setLoginTimeout(2);
      long start = System.currentTimeMillis();
      try {
        connect(silent.getLocalPort(), "AuthMech", 0);
        fail("The server never answers");
      } catch (ErrorException e) {
        assertEquals(DiagState.DIAG_CONN_TIMEOUT_EXPIRED, e.getDiagState());
        assertEquals("CONN_LOGINTIMEOUT_ERR", e.getMessageKeyOrText());
      }
      // A two-second timeout must end well within 6000 ms, so the timeout cuts the wait short.
      assertTrue(System.currentTimeMillis() - start < 6000);
      try {
        // A closed port is refused at once, which is a transport error rather than a timeout.
        connect(closedPort(), "AuthMech", 0);
        fail("The port is closed");
      } catch (ErrorException e) {
        assertEquals(DiagState.DIAG_GENERAL_ERROR, e.getDiagState());
        assertEquals("CONN_TRANSPORT_ERR", e.getMessageKeyOrText());
      }
    } finally {
      DriverManager.setLoginTimeout(0);
    }
  }

  @Test
  public void zooKeeperDiscoveryConnectsToTheFirstServerThatAnswers() throws Exception {
    File data = Files.createTempDirectory("zookeeper").toFile();
    ServerCnxnFactory factory =
        ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(new ZooKeeperServer(data, data, 2000));
    String zk = "127.0.0.1:" + factory.getLocalPort();
    try {
      ZooKeeper client = new ZooKeeper(zk, 3000, event -> { });
      // Each server znode name carries serverUri, version and sequence: sequence 1 points to a
      // closed port and sequence 2 to the running server, while /empty gets no children.
      for (String node : Arrays.asList("/impala", "/empty",
          "/impala/serverUri=127.0.0.1:" + closedPort() + ";version=2.5.0;sequence=0000000001",
          "/impala/serverUri=127.0.0.1:" + s_port + ";version=2.5.0;sequence=0000000002")) {
        client.create(node, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      }
      client.close();
      // A ZooKeeper address nobody answers, listed first in the connection string so discovery
      // must move on to the live one; the trailing /impala names the parent znode.
      int silentZooKeeper = closedPort();
      BehindLicenceConnection connection = new BehindLicenceConnection();
      connection.connect(settings("DatabaseType", "Impala", "AuthMech", 0,
          "zk", "127.0.0.1:" + silentZooKeeper + "," + zk + "/impala"));
      assertEquals("2.5.0", connection.getSettings().m_strServerVersion);
      connection.disconnect();
      // The client that could not reach its ZooKeeper server is closed.
      String sendThread = "SendThread(127.0.0.1:" + silentZooKeeper + ")";
      // Waits up to 5000 ms for the ZooKeeper client thread named after the unreachable address to
      // end.
      long deadline = System.currentTimeMillis() + 5000;
      while (Thread.getAllStackTraces().keySet().stream()
          .anyMatch(thread -> thread.getName().contains(sendThread))) {
        assertTrue(sendThread + " still runs", System.currentTimeMillis() < deadline);
        Thread.sleep(100);
      }
      // /empty has no children and /missing does not exist; both must fail discovery with a
      // message naming the znode.
      for (String znode : Arrays.asList("/empty", "/missing")) {
        try {
          new BehindLicenceConnection().connect(settings("DatabaseType", "Impala", "AuthMech", 0,
              "zk", zk + znode));
          fail("No server answers under " + znode);
        } catch (ErrorException e) {
          assertEquals("CONN_DYNAMIC_DISCOVERY_ERROR", e.getMessageKeyOrText());
          assertTrue(e.getMessage(),
              e.getMessage().contains("no server is registered under " + znode));
        }
      }
    } finally {
      factory.shutdown();
    }
  }

  @Test
  public void extendedFactoryCreatesAClientThatRunsQueries() throws Exception {
    BehindLicenceConnection connection = connect(s_port, "AuthMech", 0);
    // The new client takes the connection's settings, log and warning listener.
    IHiveClient client = new ExtendedHS2Factory().createClient(connection.getSettings(),
        connection.getConnectionLog(), connection.getWarningListener());
    assertTrue(client instanceof ExtendedHS2Client);
    // SELECT 42 gives one row with one INT column, which the server sends as an Integer.
    assertEquals(Arrays.asList(Arrays.asList((Object) 42)),
        readAll(client, client.executeStatement("SELECT 42", null)));
    // The product version is still expected to be available after the session is closed.
    client.closeSession();
    assertFalse(client.getDatabaseMetadataInfo().getDbmdProductVersion().isEmpty());
    connection.disconnect();
  }
}
