package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.DSMessageSource;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Locale;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.SaslException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Creates HS2Clients on the Thrift transport that the settings ask for.
 */
public class HiveServer2ClientFactory implements IHiveClientFactory {

  @Override
  public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger,
      IWarningListener warningListener) throws ErrorException {
    TTransport transport = createTransport(settings, warningListener.getMessageSource(),
        warningListener.getLocale(), logger);
    return new HS2Client(settings, new TBinaryProtocol(transport), logger, warningListener);
  }

  /**
   * Opens the transport to the server of the settings, or to the first server registered in
   * ZooKeeper that answers when zk is given. Its failures are ErrorExceptions whose cause is the
   * Thrift exception.
   */
  public TTransport createTransport(HiveJDBCSettings settings, DSMessageSource messageSource,
      Locale locale, ILogger logger) throws ErrorException {
    if (!settings.m_dynamicServerDiscovery) {
      return openTransport(settings, settings.m_host, settings.m_port, messageSource, locale,
          logger);
    }
    // zk=host:port[,host:port...]/znode; the znode ends the last server.
    String[] zkServers = settings.m_zooKeeperServers.clone();
    String last = zkServers[zkServers.length - 1];
    String znode = last.contains("/") ? last.substring(last.indexOf('/')) : "/";
    zkServers[zkServers.length - 1] = last.contains("/")
        ? last.substring(0, last.indexOf('/')) : last;
    String failure = "no server is registered under " + znode;
    for (String zkServer : zkServers) {
      try {
        int colon = zkServer.lastIndexOf(':');
        for (String server : new ZookeeperDynamicDiscovery().retrieveInfoFromZooKeeper(
            zkServer.substring(0, colon), Integer.parseInt(zkServer.substring(colon + 1)),
            znode, settings.m_timeout)) {
          colon = server.lastIndexOf(':');
          try {
            return openTransport(settings, server.substring(0, colon),
                Integer.parseInt(server.substring(colon + 1)), messageSource, locale, logger);
          } catch (ErrorException e) {
            failure = e.getMessage();
          }
        }
      } catch (Exception e) {
        failure = String.valueOf(e);
      }
    }
    throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
        HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR.name(), failure);
  }

  private TTransport openTransport(HiveJDBCSettings in_settings, String in_host, int in_port,
      DSMessageSource in_messageSource, Locale in_locale, ILogger in_logger)
      throws ErrorException {
    TTransport transport = new TSocket(in_host, in_port, in_settings.m_timeout);
    try {
      if (TransportMode.SASL == in_settings.m_transportMode) {
        transport = createSaslTransport(in_settings, in_host, transport);
      }
      transport.open();
      return transport;
    } catch (TTransportException | SaslException e) {
      transport.close();
      ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_TRANSPORT_ERR.name(),
          new String[] { in_host, Integer.toString(in_port), String.valueOf(e.getMessage()) });
      errorException.initCause(e);
      LogUtilities.logDebug(errorException.loadMessage(in_locale, in_messageSource), in_logger);
      throw errorException;
    }
  }

  /**
   * SASL PLAIN with the settings' user and password.
   */
  private TTransport createSaslTransport(HiveJDBCSettings in_settings, String in_host,
      TTransport in_transport) throws SaslException {
    return new TSaslClientTransport("PLAIN", null, "PLAIN", in_host,
        new HashMap<String, String>(), (Callback[] callbacks) -> {
          for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
              ((NameCallback) callback).setName(in_settings.m_username);
            } else if (callback instanceof PasswordCallback) {
              ((PasswordCallback) callback).setPassword((null == in_settings.m_password)
                  ? new char[0] : in_settings.m_password.toCharArray());
            }
          }
        }, in_transport);
  }
}
