/*
 * Builds the Thrift transport beneath an HS2Client and wraps it in a binary protocol. createClient
 * hands the settings, and the warning listener's message source and locale, to createTransport.
 * Without dynamic discovery, createTransport opens the configured host and port directly. With
 * discovery, it asks each ZooKeeper server in turn for registered servers and tries each one until
 * one opens. openTransport builds its layers in a fixed order: a plain or TLS socket, then an
 * optional SASL wrapper, then an open that runs as a Kerberos subject when Kerberos has no caller
 * credential. Open failures reach the caller as ErrorExceptions.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.KrbAuthType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.DSMessageSource;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Creates HS2Clients on the Thrift transport that the settings ask for: a plain or TLS socket,
 * bare (BINARY) or under SASL (PLAIN, or GSSAPI for Kerberos).
 */
public class HiveServer2ClientFactory implements IHiveClientFactory {

  @Override
  public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger,
      IWarningListener warningListener) throws ErrorException {
    // The message source and locale serve only to render the debug log line of a failed open.
    TTransport transport = createTransport(settings, warningListener.getMessageSource(),
        warningListener.getLocale(), logger);
    // The transport is already open here, so HS2Client can speak the binary Thrift protocol over
    // it at once.
    return new HS2Client(settings, new TBinaryProtocol(transport), logger, warningListener);
  }

  /**
   * Opens the transport to the server of the settings, or to the first server registered in
   * ZooKeeper that answers when zk is given. Its failures are ErrorExceptions whose cause is the
   * Thrift exception.
   */
  public TTransport createTransport(HiveJDBCSettings settings, DSMessageSource messageSource,
      Locale locale, ILogger logger) throws ErrorException {
    // Without discovery the host and port come straight from the settings, and ZooKeeper is never
    // consulted.
    if (!settings.m_dynamicServerDiscovery) {
      return openTransport(settings, settings.m_host, settings.m_port, messageSource, locale,
          logger);
    }
    // zk=host:port[,host:port...]/znode; the znode ends the last server.
    String[] zkServers = settings.m_zooKeeperServers.clone();
    // The last entry carries the znode path: "zk3:2181/hiveserver2" gives znode "/hiveserver2" and
    // server "zk3:2181". With no slash the znode is "/" and the entry stays as it is. The clone
    // above leaves the settings' own array untouched.
    String last = zkServers[zkServers.length - 1];
    int slash = last.indexOf('/');
    String znode = (-1 == slash) ? "/" : last.substring(slash);
    zkServers[zkServers.length - 1] = (-1 == slash) ? last : last.substring(0, slash);
    // Holds the latest failure's text so the final exception reports the last thing that went
    // wrong. This initial text survives only when no ZooKeeper server returns an entry and none
    // throws.
    String failure = "no server is registered under " + znode;
    for (String zkServer : zkServers) {
      try {
        // The entry is split at its last colon, so "zk1:2181" gives host "zk1" and port 2181. An
        // entry with no colon gives -1, substring throws, and the catch below records that and
        // moves on to the next entry.
        int colon = zkServer.lastIndexOf(':');
        // Each returned server is split the same way at its last colon and tried in the order
        // ZooKeeper lists them. The first one that opens is returned at once.
        for (String server : new ZookeeperDynamicDiscovery().retrieveInfoFromZooKeeper(
            zkServer.substring(0, colon), Integer.parseInt(zkServer.substring(colon + 1)),
            znode, settings.m_timeout)) {
          colon = server.lastIndexOf(':');
          try {
            return openTransport(settings, server.substring(0, colon),
                Integer.parseInt(server.substring(colon + 1)), messageSource, locale, logger);
          } catch (ErrorException e) {
            // A server that fails to open is skipped, its message replaces the earlier one, and
            // the loop moves on to the next server.
            failure = e.getMessage();
          }
        }
      } catch (Exception e) {
        // A failed lookup or an unparsable port moves on to the next ZooKeeper server. Open
        // failures never get here, because the inner catch takes them.
        failure = String.valueOf(e);
      }
    }
    // Reached only when no server from any ZooKeeper entry opened; the last recorded failure
    // becomes the message detail.
    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
        HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR.name(), failure);
  }

  private TTransport openTransport(HiveJDBCSettings in_settings, String in_host, int in_port,
      DSMessageSource in_messageSource, Locale in_locale, ILogger in_logger)
      throws ErrorException {
    TTransport transport = null;
    try {
      // The TLS socket comes back already connected and past its handshake, while the plain
      // TSocket is not yet connected; the isOpen check below relies on that difference.
      transport = in_settings.m_enableSSL
          ? new TSocket(createSslSocket(in_settings, in_host, in_port))
          : new TSocket(in_host, in_port, in_settings.m_timeout);
      if (TransportMode.SASL == in_settings.m_transportMode) {
        transport = createSaslTransport(in_settings, in_host, transport);
      }
      // A bare TLS socket is open already, so this open is skipped. A plain TSocket or a SASL
      // wrapper still needs it, and for SASL the handshake runs inside this open.
      if (!transport.isOpen()) {
        // A subject is looked up only for Kerberos without a caller-supplied GSSCredential. GSSAPI
        // then takes its credentials from the subject the open runs as.
        open(transport, (AuthMech.SASL_KERBEROS == in_settings.m_authMech
            && null == in_settings.m_userGSSCredential) ? getKerberosSubject(in_settings) : null);
      }
      return transport;
    } catch (TTransportException | SaslException | LoginException e) {
      // transport stays null only when building the socket itself failed, so there is nothing to
      // close.
      if (null != transport) {
        transport.close();
      }
      ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_TRANSPORT_ERR.name(),
          new String[] { in_host, Integer.toString(in_port), String.valueOf(e.getMessage()) });
      // initCause keeps the Thrift, SASL or login exception reachable behind the driver message.
      // The discovery loop in createTransport reads only getMessage.
      errorException.initCause(e);
      LogUtilities.logDebug(errorException.loadMessage(in_locale, in_messageSource), in_logger);
      throw errorException;
    }
  }

  /**
   * A TLS socket, connected and past its handshake. It trusts any certificate with
   * AllowSelfSignedCerts, else those of SSLTrustStore (the JVM's when none is given), and
   * presents the key of SSLKeyStore when one is given. Unless AllowAllHostNames or
   * CAIssuedCertNamesMismatch is set, the certificate must name the host.
   */
  private static Socket createSslSocket(HiveJDBCSettings in_settings, String in_host,
      int in_port) throws TTransportException {
    // Declared outside the try so the catch can close a socket that was created before a failing
    // connect or handshake.
    SSLSocket socket = null;
    try {
      // Without SSLKeyStore this stays null, and SSLContext.init falls back to its default key
      // managers.
      KeyManager[] keyManagers = null;
      if (null != in_settings.m_sslKeyStore) {
        KeyManagerFactory keyFactory =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // One password both opens the key store file and unlocks its keys; a null password becomes
        // an empty char array.
        keyFactory.init(loadKeyStore(in_settings.m_sslKeyStore, in_settings.m_sslKeyStorePwd),
            toChars(in_settings.m_sslKeyStorePwd));
        keyManagers = keyFactory.getKeyManagers();
      }
      TrustManager[] trustManagers = null;
      if (in_settings.m_allowSelfSigned) {
        // Both check methods return without throwing, so any server certificate chain is accepted.
        trustManagers = new TrustManager[] { new X509TrustManager() {
          @Override
          public void checkClientTrusted(X509Certificate[] in_chain, String in_authType) {
          }

          @Override
          public void checkServerTrusted(X509Certificate[] in_chain, String in_authType) {
          }

          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }
        } };
      } else if (null != in_settings.m_sslTrustStore) {
        TrustManagerFactory trustFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(
            loadKeyStore(in_settings.m_sslTrustStore, in_settings.m_sslTrustStorePwd));
        trustManagers = trustFactory.getTrustManagers();
      }
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key or trust managers select the defaults, and the null SecureRandom lets the context
      // choose its own.
      context.init(keyManagers, trustManagers, null);
      socket = (SSLSocket) context.getSocketFactory().createSocket();
      // With endpoint identification set to "HTTPS", the handshake checks the certificate's names
      // against in_host. When m_certNamesMismatch is set, this is skipped and names go unchecked.
      if (!in_settings.m_certNamesMismatch) {
        SSLParameters parameters = socket.getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
      }
      // connect, setSoTimeout and the plain TSocket all take m_timeout as milliseconds, and 0
      // means no limit.
      socket.connect(new InetSocketAddress(in_host, in_port), in_settings.m_timeout);
      socket.setSoTimeout(in_settings.m_timeout);
      // Handshaking here makes certificate and hostname failures surface from this method, not at
      // the first read.
      socket.startHandshake();
      return socket;
    } catch (IOException | GeneralSecurityException e) {
      if (null != socket) {
        try {
          socket.close();
        } catch (IOException closing) {
          // The failure to report is the first one.
        }
      }
      // NOT_OPEN wraps the I/O or security failure so that openTransport's catch reports it as a
      // transport error.
      throw new TTransportException(TTransportException.NOT_OPEN, e);
    }
  }

  private static KeyStore loadKeyStore(String in_path, String in_password)
      throws IOException, GeneralSecurityException {
    // Both stores use the JVM's default key store type, so a file of another type fails to load.
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    // try-with-resources closes the file even when load throws.
    try (InputStream in = new FileInputStream(in_path)) {
      store.load(in, toChars(in_password));
    }
    return store;
  }

  private static char[] toChars(String in_password) {
    return (null == in_password) ? new char[0] : in_password.toCharArray();
  }

  /**
   * Opens the transport, as the subject when one is given.
   */
  private static void open(final TTransport in_transport, Subject in_subject)
      throws TTransportException {
    // Without a subject the open runs in the caller's own security context.
    if (null == in_subject) {
      in_transport.open();
      return;
    }
    try {
      // doAs runs the open as the subject so GSSAPI can find that subject's Kerberos credentials.
      Subject.doAs(in_subject, (PrivilegedExceptionAction<Void>) () -> {
        in_transport.open();
        return null;
      });
    } catch (PrivilegedActionException e) {
      // The action throws only what open throws, a TTransportException, so the cast holds.
      throw (TTransportException) e.getException();
    }
  }

  /**
   * The subject whose Kerberos credentials open the transport: by krbAuthType, the current
   * subject when it holds Kerberos credentials (0), else a login through the JAAS login context
   * named after the driver's component (0 and 1), or the ticket cache (2).
   */
  private static Subject getKerberosSubject(HiveJDBCSettings in_settings)
      throws LoginException {
    // Only AUTO_DETECT looks at the current subject. A current subject with no Kerberos principal
    // falls through to a login.
    if (KrbAuthType.AUTO_DETECT == in_settings.m_krbAuthType) {
      // This returns the subject of an enclosing doAs, and null outside one.
      Subject current = Subject.getSubject(AccessController.getContext());
      if (null != current && !current.getPrincipals(KerberosPrincipal.class).isEmpty()) {
        return current;
      }
    }
    // LoginContext(name) reads the entry of this name from the JVM's JAAS configuration.
    String name = ((HiveJDBCCommonDriver) DSIDriverSingleton.getInstance()).getComponentName();
    LoginContext login = (KrbAuthType.TICKET_CACHE == in_settings.m_krbAuthType)
        ? new LoginContext(name, new Subject(), null, new Configuration() {
          @Override
          public AppConfigurationEntry[] getAppConfigurationEntry(String in_name) {
            Map<String, String> options = new HashMap<String, String>();
            options.put("useTicketCache", "true");
            options.put("doNotPrompt", "true");
            return new AppConfigurationEntry[] { new AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
          }
        })
        : new LoginContext(name);
    // login fills the subject; a LoginException from it becomes a transport error in
    // openTransport.
    login.login();
    return login.getSubject();
  }

  /**
   * SASL GSSAPI to KrbServiceName/KrbHostFQDN (the host when it is _HOST or not given) for
   * SASL_KERBEROS, with the caller's GSSCredential when one is given; else SASL PLAIN with the
   * settings' user and password.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private TTransport createSaslTransport(HiveJDBCSettings in_settings, String in_host,
      TTransport in_transport) throws SaslException {
    // SASL_KERBEROS builds GSSAPI; every other mechanism falls to PLAIN below.
    if (AuthMech.SASL_KERBEROS == in_settings.m_authMech) {
      Map properties = new HashMap();
      // QOP "auth" asks for authentication only, with no integrity or confidentiality layer.
      properties.put(Sasl.QOP, "auth");
      if (null != in_settings.m_userGSSCredential) {
        // When the caller gives a credential, GSSAPI uses it directly, which is why openTransport
        // then opens without a subject.
        properties.put(Sasl.CREDENTIALS, in_settings.m_userGSSCredential);
      }
      String hostFQDN = in_settings.m_krbHostFQDN;
      // The server name is m_krbHostFQDN unless that is null or the placeholder. For example,
      // service "hive" with FQDN "_HOST" on host "node1" targets hive at node1.
      return new TSaslClientTransport("GSSAPI", null, in_settings.m_krbServiceName,
          (null == hostFQDN || HiveCommonJDBC.FQDN_HOST_PLACEHOLDER.equals(hostFQDN))
              ? in_host : hostFQDN, properties, null, in_transport);
    }
    // PLAIN uses "PLAIN" as the protocol and the host as the server name. The handler answers the
    // name and password callbacks from the settings, sending a null password as empty, and ignores
    // any other callback.
    return new TSaslClientTransport("PLAIN", null, "PLAIN", in_host,
        new HashMap<String, String>(), (Callback[] callbacks) -> {
          for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
              ((NameCallback) callback).setName(in_settings.m_username);
            } else if (callback instanceof PasswordCallback) {
              ((PasswordCallback) callback).setPassword(toChars(in_settings.m_password));
            }
          }
        }, in_transport);
  }
}
