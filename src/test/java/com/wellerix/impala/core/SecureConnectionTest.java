package com.wellerix.impala.core;

import static com.wellerix.impala.core.BehindLicenceConnection.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.stubs.ImpalaServerStandIn;
import com.wellerix.support.exceptions.ErrorException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TLS and Kerberos connections to the stand-in.
 */
public class SecureConnectionTest {

  /**
   * Serves as store password, key password and password of both Kerberos principals.
   */
  private static final String PASSWORD = "changeit";

  private static File s_dir;

  private static SimpleKdcServer s_kdc;

  /**
   * The KDC must run before principals are created and exported, and the keytabs must exist before
   * the driver uses the JAAS configuration set at the end.
   */
  @BeforeClass
  public static void makeStoresAndKdc() throws Exception {
    BehindLicenceConnection.driver();
    s_dir = Files.createTempDirectory("secure").toFile();
    for (String[] server : new String[][] { { "local", "ip:127.0.0.1" },
        { "other", "dns:other.example" }, { "stranger", "ip:127.0.0.1" } }) {
      // Each self-signed key is valid for two days and goes in its own keystore named after it.
      keytool("-genkeypair", "-alias", server[0], "-keyalg", "RSA", "-dname", "CN=" + server[0],
          "-ext", "SAN=" + server[1], "-validity", "2", "-keystore", path(server[0] + ".jks"),
          "-keypass", PASSWORD);
      keytool("-exportcert", "-alias", server[0], "-keystore", path(server[0] + ".jks"),
          "-file", path(server[0] + ".cer"));
      // Every certificate goes into the shared trust.jks, stranger's too, until the line after the
      // loop removes it.
      keytool("-importcert", "-noprompt", "-alias", server[0], "-file", path(server[0] + ".cer"),
          "-keystore", path("trust.jks"));
    }
    // From here on, trust.jks trusts local and other but not stranger.
    keytool("-delete", "-alias", "stranger", "-keystore", path("trust.jks"));

    s_kdc = new SimpleKdcServer();
    s_kdc.setWorkDir(s_dir);
    s_kdc.setKdcHost("localhost");
    s_kdc.setKdcRealm("EXAMPLE.COM");
    // With UDP off the KDC listens on TCP alone, on a port found free just before.
    s_kdc.setAllowUdp(false);
    s_kdc.setKdcTcpPort(freePort());
    s_kdc.init();
    s_kdc.start();
    // The service principal's parts, impala and localhost, must match KrbServiceName and
    // KrbHostFQDN in the Kerberos test.
    s_kdc.createPrincipal("impala/localhost@EXAMPLE.COM", PASSWORD);
    s_kdc.createPrincipal("alice@EXAMPLE.COM", PASSWORD);
    s_kdc.exportPrincipal("impala/localhost@EXAMPLE.COM", new File(path("impala.keytab")));
    s_kdc.exportPrincipal("alice@EXAMPLE.COM", new File(path("alice.keytab")));
    // The JDK's Kerberos code reads its realm and KDC address from this krb5.conf in the work
    // directory.
    System.setProperty("java.security.krb5.conf", path("krb5.conf"));
    // The driver's JAAS login context logs alice in from her keytab.
    Configuration.setConfiguration(new Configuration() {
      @Override
      public AppConfigurationEntry[] getAppConfigurationEntry(String in_name) {
        // Only the login name the driver asks for gets an entry; any other name gets null, that
        // is, no entry.
        if (!"ImpalaJDBCDriver".equals(in_name)) {
          return null;
        }
        Map<String, String> options = new HashMap<String, String>();
        options.put("useKeyTab", "true");
        options.put("keyTab", path("alice.keytab"));
        options.put("principal", "alice@EXAMPLE.COM");
        options.put("doNotPrompt", "true");
        // useKeyTab with doNotPrompt makes Krb5LoginModule take alice's key from the keytab
        // without asking for a password.
        return new AppConfigurationEntry[] { new AppConfigurationEntry(
            "com.sun.security.auth.module.Krb5LoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
      }
    });
  }

  @AfterClass
  public static void stopKdc() throws Exception {
    s_kdc.stop();
  }

  /**
   * Binding port 0 lets the system pick a free port; the socket closes on return, leaving the port
   * free for the caller.
   */
  private static int freePort() throws Exception {
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static String path(String in_name) {
    return new File(s_dir, in_name).getPath();
  }

  private static void keytool(String... in_args) throws Exception {
    // The five extra slots hold the keytool path and the four fixed store options, so two
    // arguments give seven entries: keytool, both arguments, -storepass, the password, -storetype
    // and JKS.
    String[] command = new String[in_args.length + 5];
    command[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(in_args, 0, command, 1, in_args.length);
    System.arraycopy(new String[] { "-storepass", PASSWORD, "-storetype", "JKS" }, 0,
        command, in_args.length + 1, 4);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The merged output is read to its end before waitFor, so a full pipe cannot stall the
    // process; it becomes the failure message if the exit code is not 0.
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(output, 0, process.waitFor());
  }

  /**
   * With SASL the server takes only user alice with password secret; without SASL it takes any
   * user on a plain TLS socket.
   */
  private static ImpalaServerStandIn startTls(String in_key, boolean in_sasl) {
    ImpalaServerStandIn server = new ImpalaServerStandIn("2.5.0", in_sasl,
        in_sasl ? "alice" : null, in_sasl ? "secret" : null);
    server.useTls(path(in_key + ".jks"), PASSWORD);
    return server;
  }

  /**
   * A connection that opens anyway is closed before the failure; a refusal must carry
   * CONN_TRANSPORT_ERR.
   */
  private static void assertRefused(int in_port, Object... in_keysAndValues) throws Exception {
    try {
      connect(in_port, in_keysAndValues).disconnect();
      fail("The connection must be refused");
    } catch (ErrorException e) {
      assertEquals("CONN_TRANSPORT_ERR", e.getMessageKeyOrText());
    }
  }

  @Test
  public void tlsTrustsOnlyWhatItIsToldToTrust() throws Exception {
    ImpalaServerStandIn server = startTls("local", false);
    int port = server.start(0);
    try {
      BehindLicenceConnection connection = connect(port, "AuthMech", 0, "ssl", 1,
          "SSLTrustStore", path("trust.jks"), "SSLTrustStorePwd", PASSWORD);
      assertTrue(connection.getSettings().m_enableSSL);
      assertEquals("2.5.0", connection.getSettings().m_strServerVersion);
      connection.disconnect();
      // other.jks holds only other's certificate, so as a trust store it cannot verify local's
      // key.
      assertRefused(port, "AuthMech", 0, "ssl", 1,
          "SSLTrustStore", path("other.jks"), "SSLTrustStorePwd", PASSWORD);
    } finally {
      server.stop();
    }
    server = startTls("stranger", false);
    port = server.start(0);
    try {
      // AuthMech 4 is expected to use TLS without ssl set; stranger is not in trust.jks, so it is
      // refused until AllowSelfSignedCerts accepts its self-signed certificate.
      assertRefused(port, "AuthMech", 4,
          "SSLTrustStore", path("trust.jks"), "SSLTrustStorePwd", PASSWORD);
      connect(port, "AuthMech", 4, "AllowSelfSignedCerts", 1).disconnect();
    } finally {
      server.stop();
    }
  }

  @Test
  public void aHostNameMismatchIsRefusedUnlessAllowed() throws Exception {
    ImpalaServerStandIn server = startTls("other", false);
    int port = server.start(0);
    try {
      assertRefused(port, "AuthMech", 0, "ssl", 1,
          "SSLTrustStore", path("trust.jks"), "SSLTrustStorePwd", PASSWORD);
      // Either key on its own is expected to let the mismatching name through.
      for (String allow : Arrays.asList("AllowAllHostNames", "CAIssuedCertNamesMismatch")) {
        connect(port, "AuthMech", 0, "ssl", 1, "SSLTrustStore", path("trust.jks"),
            "SSLTrustStorePwd", PASSWORD, allow, 1).disconnect();
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void tlsCarriesSaslPlain() throws Exception {
    ImpalaServerStandIn server = startTls("local", true);
    int port = server.start(0);
    try {
      // The user and password match the ones startTls gave the server; the test expects this
      // AuthMech to use TLS without ssl set.
      BehindLicenceConnection connection = connect(port, "AuthMech", 5, "UID", "alice",
          "PWD", "secret", "SSLTrustStore", path("trust.jks"), "SSLTrustStorePwd", PASSWORD);
      assertEquals("2.5.0", connection.getSettings().m_strServerVersion);
      connection.disconnect();
    } finally {
      server.stop();
    }
  }

  @Test
  public void kerberosLogsInFromTheKeytabAndNeedsTheRightServiceName() throws Exception {
    ImpalaServerStandIn server = new ImpalaServerStandIn("2.5.0", true, null, null);
    // Set after the SASL flag, the Kerberos transport factory replaces the PLAIN one in start, so
    // only GSSAPI is offered.
    server.useKerberos("impala/localhost@EXAMPLE.COM", path("impala.keytab"));
    int port = server.start(0);
    try {
      BehindLicenceConnection connection = connect(port, "AuthMech", 1, "krbAuthType", 1,
          "KrbRealm", "EXAMPLE.COM", "KrbHostFQDN", "localhost", "KrbServiceName", "impala");
      assertEquals("2.5.0", connection.getSettings().m_strServerVersion);
      connection.disconnect();
      // Service name hive asks for hive/localhost, for which the KDC has no principal, so the
      // connection fails.
      assertRefused(port, "AuthMech", 1, "krbAuthType", 1, "KrbRealm", "EXAMPLE.COM",
          "KrbHostFQDN", "localhost", "KrbServiceName", "hive");
    } finally {
      server.stop();
    }
  }
}
