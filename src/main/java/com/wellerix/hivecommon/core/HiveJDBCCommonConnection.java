package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.interfaces.IStatement;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.dsi.exceptions.BadAuthException;
import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.BrandingPreferences;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCCasePreservingAlias;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.HiveServerType;
import com.wellerix.hivecommon.KrbAuthType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.api.HS2Client;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.api.IHiveClientFactory;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.jdbc.common.CommonCoreUtils;
import com.wellerix.jdbc.common.ProductInfoHandler;
import com.wellerix.jdbc.core.DSDriver;
import com.wellerix.jdbc.core.LoginTimeoutConnection;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.jdbc.utils.HiveCommonGSSCredentialMap;
import com.wellerix.jdbc.utils.ParseQueryUtils;
import com.wellerix.sqlengine.dsiext.dataengine.IScalarFnMetadataHandler;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogLevel;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.thrift.transport.TTransportException;
import org.ietf.jgss.GSSCredential;

/**
 * Abstract implementation of the IConnection interface.
 */
public abstract class HiveJDBCCommonConnection extends LoginTimeoutConnection {

  /**
   * The id to assign to the next connection log.
   */
  protected static int s_connectionID = 0;

  /**
   * Lock to use when accessing the logger.
   */
  static protected Object s_loggerLock = new Object();

  /**
   * Logger to log connection related messages.
   */
  protected ILogger m_log;

  /**
   * The settings for the connection.
   */
  protected HiveJDBCSettings m_settings;

  /**
   * The client used to communicate with the server.
   */
  protected IHiveClient m_hiveClient;
  
  /**
   * A thread pool where we reuse existing threads when possible, but create more
   * if they are busy.
   * Idle threads get killed after 60 seconds.
   */
  private ExecutorService m_threadPool;

  /**
   * Indicates that a custom authentication mechanism was specified by the user
   */
  private boolean m_authMechSpecifiedByUser = false;

  /**
   * Set only when the transportMode property holds a value the parser recognises. The AuthMech
   * step then checks the auth mechanism against that transport with isAuthMechValid, instead of
   * deriving the transport from the auth mechanism.
   */
  private boolean m_transportModeSpecifiedByUser = false;

  /**
   * Read from UseSasl only on platforms without the transportMode property; it stays true when
   * UseSasl is absent. It matters only for UIDPWD: with UseSasl=0 and that auth mechanism, the
   * transport switches from SASL to BINARY.
   */
  private boolean m_useSasl = true;

  /**
   * Names of the properties this class has consumed; only the keys matter, and every value stored
   * is true. The case-insensitive ordering makes containsKey match "host", "HOST" and "Host"
   * alike, so a property is skipped in the SET loop whatever case the caller used for its name.
   */
  protected Map<String, Boolean> m_definedSettings = new TreeMap<String, Boolean>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The constructor for the HiveJDBCCommonConnection class.
   * 
   * @throws ErrorException
   *           The superclass's constructor can throw an
   *           ErrorException.
   */
  protected HiveJDBCCommonConnection(IEnvironment in_environment)
      throws ErrorException {
    // The superclass has to be built before setDefaultProperties, because that method stores
    // values through the inherited setProperty.
    super(in_environment);

    // Set default connection properties.
    setDefaultProperties();
    // The pool is handed to callers through getThreadPool and is shut down only in close, not in
    // disconnect.
    m_threadPool = new ThreadPoolExecutorExt(0,Integer.MAX_VALUE,60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
  }
  
  /**
   * Sets the implementation-specific default settings.
   */
  protected abstract void setImplementationDefaultSettings();

  /**
   * Works only when the current client is an HS2Client. Before establishConnection m_hiveClient is
   * null, so the instanceof test fails and the caller gets UNSUPPORTED_OPERATION_ERR rather than a
   * NullPointerException.
   */
  public void cancelDelegationToken(String in_delegationToken)
      throws ErrorException {
    if (m_hiveClient instanceof HS2Client) {
      try {
        ((HS2Client) m_hiveClient).cancelDelegationToken(in_delegationToken);
      } catch (Exception ex) {
        // The message carries both the underlying error text and the token, and initCause keeps
        // the original stack for diagnostics.
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CANCEL_DELEGATION_TOKEN_ERR.name(),
                new String[] { ex.getMessage(), in_delegationToken });
        errorException.initCause(ex);
        throw errorException;
      }
    } else {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
          "cancelDelegationToken");
    }
  }

  /**
   * <p>
   * Indicates that a connection with the data source is no longer required.
   * <p>
   * <b>Note:</b> The responsibility for cleanup an underlying connection falls
   * to a connection pool when implementing a connection pool.
   */
  @Override
  public void close() {
    LogUtilities.logFunctionEntrance(getConnectionLog());
    // Stops the pool from accepting new tasks, while tasks already running are allowed to finish.
    // The server session itself is ended in disconnect, not here.
    m_threadPool.shutdown();
  }

  /**
   * Creates an IStatement object, which is used to send statements to and
   * return results from the data source.
   * 
   * @return The HiveJDBCStatement object that was created.
   * @exception ErrorException
   *              Thrown if an error occurred in the driver.
   */
  @Override
  public IStatement createStatement() throws ErrorException {
    LogUtilities.logFunctionEntrance(getConnectionLog());
    // Each statement receives the request map saved by establishConnection. If this is called
    // before a connection is made, that map is still null.
    return new HiveJDBCStatement(this, m_requestMap);
  }

  /**
   * Disconnects the connection from the Hive server.
   * 
   * @exception ErrorException
   *              Thrown if an error occurred in the driver.
   */
  @Override
  public void disconnect() throws ErrorException {
    LogUtilities.logFunctionEntrance(getConnectionLog());
    // The null check covers disconnect being called before establishConnection, or after the
    // client factory failed and m_hiveClient was never assigned.
    if (null != m_hiveClient) {
      m_hiveClient.closeSession();
    }
  }

  /**
   * Saved at the start of establishConnection and passed to every statement created later.
   */
  private ConnSettingRequestMap m_requestMap;

  /**
   * Establishes a connection to the Hive server.
   * 
   * @param in_requestMap
   *          The arguments sent for the connection.
   * @param in_loginTimeoutSecs
   *          The login timeout in seconds, 0 if not set.
   * @throws ErrorException
   *           Thrown if an error occurred in the driver.
   * @throws BadAuthException
   *           Thrown if the authentication fails.
   */
  @Override
  public void establishConnection(ConnSettingRequestMap in_requestMap,
      int in_loginTimeoutSecs) throws ErrorException, BadAuthException {
    CommonCoreUtils.logConnectionFunctionEntrance(getConnectionLog(),
        in_requestMap, 2, 5, 42, 1062);
    // The map is saved before any parsing, so it is kept even if a setting below throws.
    m_requestMap=in_requestMap;
    // A fresh settings object on each call means a second establishConnection does not inherit
    // values from the first. setImplementationDefaultSettings runs right after, so the subclass
    // writes into this new object.
    m_settings = new HiveJDBCSettings();
    setImplementationDefaultSettings();

    // Host is marked as handled up front, including on the ZooKeeper path where it is never read,
    // so a Host property is never sent to the server as a SET statement.
    m_definedSettings.put("Host", true);
    Variant var = getRequiredSetting("DatabaseType",
        in_requestMap);
    // The database type is taken as a string and stored without validation.
    m_settings.m_connDBType = var.getString();
    m_definedSettings.put("DatabaseType", true);

    // Initialize to default values.
    m_settings.m_port = 10000;
    m_settings.m_timeout = 0;
    m_settings.m_rowsFetchedPerBlock = 10000;
    m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE;
    m_settings.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
    m_settings.m_authMech = AuthMech.NOAUTH;
    m_settings.m_useNativeQuery = false;
    m_settings.m_decimalColumnScale = HiveCommonJDBC.DEFAULT_DECIMAL_SCALE;
    m_settings.m_switchCataANDSchema = BrandingPreferences.defaultCatalogSchemaSwitch;
    m_settings.m_preparedStmtGetMetadataLimitZero = true;
    m_settings.m_lowercaseColumnNameAliase = HiveJDBCCasePreservingAlias.SERVER_DETERMINED;
    m_settings.m_enableSSL = false;
    m_settings.m_pushdownCatalogFunctionFilters = true;
    // The license check runs after the defaults are in place and before any user override is read,
    // so a failure here stops the connection before the properties are parsed.
    getProductInfoHandler().validateLicense();

    // OptimizedInsert is forced off and marked as handled without reading the map. A user-supplied
    // OptimizedInsert is therefore neither applied nor forwarded as a SET statement.
    m_settings.m_optimizedInsert = false;
    m_definedSettings.put("OptimizedInsert", true);

    m_settings.m_stripCatalogName = true;
    m_settings.m_supportTimeOnlyTimestamp = false;
    m_settings.m_automaticColumnRename = false;
    
    // These column indexes are placeholders; once the client exists they are replaced with values
    // chosen by the server version, and the ShowTables properties can override them again.
    m_settings.m_tableNameColIndex = HiveCommonJDBC.DEFAULT_TABLE_NAME_COL_INDEX;
    m_settings.m_isTemporaryColIndex = HiveCommonJDBC.DEFAULT_ISTEMPORARY_COL_INDEX;
    
    m_settings.m_fetchEndWaitTime = HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME;
    // HiveJDBCSettings overrides start from here ---------------------------------------

    Variant zkVar = getOptionalSetting("zk", in_requestMap);
    // zk is marked as handled whether or not it is present. zkVar is kept in its own variable
    // because Port is marked as handled near the end only when ZooKeeper is in use.
    m_definedSettings.put("zk", true);

    // On the ZooKeeper path the server is located through discovery. Host, Port and HiveServerType
    // are not read from the map, and the server type is fixed to HiveServer2.
    if (null != zkVar) {

      m_settings.m_dynamicServerDiscovery = true;

      String zkServers = zkVar.getString();
      m_settings.m_hiveServerType = HiveServerType.HiveServer2;
      m_definedSettings.put("HiveServerType", true);

      // ZooKeepeer parameter value should be specified as
      // zk=host1:port,host2:port,host3:port
      try {
        // Splitting on commas keeps each host:port pair intact. For example, "zk1:2181,zk2:2181"
        // gives two entries, while an empty value gives one empty entry rather than none.
        String[] zkServersArr = zkServers.split(",");
        m_settings.m_zooKeeperServers = zkServersArr;
      } catch (Exception ex) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_DYNAMIC_DISCOVERY_ERROR.name(),
                ex.getMessage());
        errorException.initCause(ex);
        throw errorException;
      }
    } else {
      // Direct connection: Host, Port and HiveServerType are all read with getRequiredSetting, and
      // the port read here replaces the default of 10000.
      m_settings.m_dynamicServerDiscovery = false;

      m_settings.m_host = getRequiredSetting("Host",
          in_requestMap).getString();

      Variant portVar = getRequiredSetting("Port", in_requestMap);
      m_definedSettings.put("Port", true);

      var = getRequiredSetting("HiveServerType",
          in_requestMap);
      m_definedSettings.put("HiveServerType", true);

      try {
        m_settings.m_port = portVar.getInt();

        // Only 1 and 2 select a server type. Any other integer, for example 3, leaves
        // m_hiveServerType as it was before this point, with no warning.
        if (1 == var.getInt()) {
          m_settings.m_hiveServerType = HiveServerType.HiveServer1;
        } else if (2 == var.getInt()) {
          m_settings.m_hiveServerType = HiveServerType.HiveServer2;
        }

      } catch (Exception ex) {
        // A non-integer Port or HiveServerType both land here, so both report
        // CONN_HIVESERVERTYPE_ERR even when the port was the bad value.
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR.name(),
                ex.getMessage());
        errorException.initCause(ex);
        throw errorException;
      }
    }

    var = getOptionalSetting("ssl", in_requestMap);
    m_definedSettings.put("ssl", true);

    // SSL is enabled only if the "ssl" property is set to 1
    if (null != var) {
      try {
        // Any integer other than 1, for example 0 or 2, turns SSL off. A non-integer value is a
        // hard error, and when ssl is absent the default of false set above stays.
        boolean enableSSL = (var.getInt() == 1);
        if (enableSSL) {
          m_settings.m_enableSSL = true;
        } else {
          m_settings.m_enableSSL = false;
        }
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                new String[] { "ssl", var.getString(), "0 , 1" });
        errorException.initCause(e);
        throw errorException;
      }
    }

    // Platforms that support the transportMode property take it from the map. Other platforms
    // start from SASL and let UseSasl together with AuthMech pick BINARY later on.
    if (m_settings.m_platformVersionUtils.usesTransportMode()) {
      // Use the transportMode attribute if present, SASL otherwise.
      var = getOptionalSetting("transportMode", in_requestMap);
      m_definedSettings.put("transportMode", true);
      if (null != var) {
        try {
          String transportModeString = var.getString();

          m_transportModeSpecifiedByUser = true;

          // HTTP is accepted only when the platform supports it for m_serverVersion. For example,
          // "http" on an unsupported version matches none of the branches and falls to the else
          // branch, which picks SASL and posts a warning.
          if (transportModeString.equalsIgnoreCase("http")
              && m_settings.m_platformVersionUtils
                  .supportsHttpTransportMode(m_settings.m_serverVersion)) {
            m_settings.m_transportMode = TransportMode.HTTP;
          } else if (transportModeString
              .equalsIgnoreCase("binary")) {
            m_settings.m_transportMode = TransportMode.BINARY;
          } else if (transportModeString
              .equalsIgnoreCase("sasl")) {
            m_settings.m_transportMode = TransportMode.SASL;
          } else {
            // An unrecognised value falls back to SASL and clears the user-specified flag. The
            // AuthMech step then treats the transport as not chosen by the user and may switch it
            // to BINARY.
            m_settings.m_transportMode = TransportMode.SASL;
            m_transportModeSpecifiedByUser = false;
            if (null != getWarningListener()) {
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                  HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR.name(), new String[] { var
                      .getString() }));
            }
          }
        } catch (Exception ex) {
          // If reading the value throws, the same fallback and warning apply as for an
          // unrecognised string.
          m_settings.m_transportMode = TransportMode.SASL;
          m_transportModeSpecifiedByUser = false;
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_INVALID_TRANSPORT_MODE_ERROR
                        .name(), new String[] { var.getString() }));
          }
        }
      } else {
        m_settings.m_transportMode = TransportMode.SASL;
      }
    } else {
      m_settings.m_transportMode = TransportMode.SASL;
      // Without the transportMode attribute, UseSasl is read here and is
      // used below together with AuthMech to choose between SASL and BINARY.
      var = getOptionalSetting("UseSasl", in_requestMap);
      m_definedSettings.put("UseSasl", true);
      if (null != var) {
        try {
          // UseSasl=1 keeps SASL, any other integer turns it off, and a non-integer value aborts
          // the connection with CONN_CONF_ERROR.
          m_useSasl = (var.getInt() == 1);
        } catch (Exception e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                  new String[] { "UseSasl", var.getString(),
                      "0 , 1" });
          errorException.initCause(e);
          throw errorException;
        }
      }
    }
    // httpPath is read, and marked as handled, only in HTTP mode. In other modes an httpPath
    // property is left unhandled and is forwarded to the server as a SET statement.
    if (TransportMode.HTTP == m_settings.m_transportMode) {
      var = getOptionalSetting("httpPath", in_requestMap);
      m_definedSettings.put("httpPath", true);
      if (null != var) {
        m_settings.m_httpPath = var.getString();
      }
    }

    // AuthMech is taken as an index into the AuthMech enum. A value outside 0 to
    // values().length-1, for example -1, skips the whole block without a warning: the auth
    // mechanism stays NOAUTH, the user-specified flag stays false and the transport is not
    // adjusted.
    var = getOptionalSetting("AuthMech", in_requestMap);
    m_definedSettings.put("AuthMech", true);
    // set/default auth mechanism is AuthMech value is not defined in the connection string.
    if (null != var) {
      try {
        // Values outside the accepted range are ignored.
        if (var.getInt() < AuthMech.values().length && var.getInt() >= 0) {
          // Value of authMech found is acceptable , resolve auth mech
          m_settings.m_authMech = AuthMech.values()[var.getInt()];
          // Marking the mechanism as user-chosen makes UID and PWD required further down rather
          // than defaulting to "anonymous".
          m_authMechSpecifiedByUser = true;

          // The two SSL variants are shorthands that are rewritten into a base mechanism plus a
          // transport and SSL on. For example, NOAUTH_SSL becomes NOAUTH over BINARY with
          // m_enableSSL true, replacing whatever transport and ssl values were parsed earlier.
          if (AuthMech.NOAUTH_SSL == m_settings.m_authMech) {
            m_settings.m_authMech = AuthMech.NOAUTH;
            m_settings.m_transportMode = TransportMode.BINARY;
            m_settings.m_enableSSL = true;
          } else if (AuthMech.SASL_PLAIN_UIDPWD_SSL == m_settings.m_authMech) {
            m_settings.m_authMech = AuthMech.UIDPWD;
            m_settings.m_transportMode = TransportMode.SASL;
            m_settings.m_enableSSL = true;
          }

          // verify that auth mech is valid for http 
          if (TransportMode.HTTP == m_settings.m_transportMode
              && AuthMech.UIDPWD != m_settings.m_authMech
              && AuthMech.SASL_KERBEROS != m_settings.m_authMech) {
            // Over HTTP only UIDPWD and SASL_KERBEROS are accepted. Anything else posts two
            // warnings, first the rejected value and then the replacement, and falls back to
            // UIDPWD.
            if(null != getWarningListener()) {
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                  HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_INVALID_AUTH_MECH_ERROR.name(),
                  new String[]{m_settings.m_authMech.toString()}));
            }
            // Clearing the user-specified flag here means UID and PWD become optional and default
            // to "anonymous" when missing.
            m_settings.m_authMech = AuthMech.UIDPWD;
            m_authMechSpecifiedByUser = false;
            if(null != getWarningListener()) {
              getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                  HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                  new String[]{m_settings.m_authMech.toString()}));
            }
          }

          // When the user fixed the transport, the auth mechanism must match it. For example,
          // transportMode=binary with SASL_KERBEROS fails isAuthMechValid, so the platform default
          // from resolveDefaultAuthMech replaces it and a warning is posted.
          if(m_transportModeSpecifiedByUser) {
            if(!isAuthMechValid(m_settings)) {
              m_settings.m_authMech = m_settings.m_platformVersionUtils
                  .resolveDefaultAuthMech(m_settings);
              m_authMechSpecifiedByUser = false;
              if(null != getWarningListener()) {
                getWarningListener().postWarning(new Warning(WarningCode.GENERAL_WARNING,
                    HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                    new String[]{m_settings.m_authMech.toString()}));
              }
            }
          } else {
            /*
             * NOAUTH, or UIDPWD with UseSasl set to 0, uses BINARY.
             * Otherwise the transport mode stays SASL.
             */
            if (AuthMech.NOAUTH == m_settings.m_authMech ||
                (AuthMech.UIDPWD == m_settings.m_authMech
                && !m_useSasl)) {
              // For example, AuthMech=3 resolving to UIDPWD with UseSasl=0 gives BINARY, while the
              // same AuthMech with UseSasl absent keeps SASL.
              m_settings.m_transportMode = TransportMode.BINARY;
            }
          }
        }
      } catch (Exception ex) {
        // AuthMech has an incorrect format
        m_settings.m_authMech = m_settings.m_platformVersionUtils
            .resolveDefaultAuthMech(m_settings);
        // A non-integer AuthMech does not fail the connection. The platform default is used, a
        // warning is posted, and the transport chosen earlier is left as it was.
        m_authMechSpecifiedByUser = false;
        if (null != getWarningListener()) {
          getWarningListener().postWarning(
              new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                  HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                  new String[] { m_settings.m_authMech.toString() }));
        }
      }
    } else {
      // No AuthMech set, resolve to default.
      m_settings.m_authMech = m_settings.m_platformVersionUtils
          .resolveDefaultAuthMech(m_settings);
      // With no AuthMech property a warning is still posted, naming the default that was picked.
      m_authMechSpecifiedByUser = false;
      if (null != getWarningListener()) {
        getWarningListener().postWarning(
            new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.CONN_AUTH_MECH_SET_TO_DEFAULT.name(),
                new String[] { m_settings.m_authMech.toString() }));
      }
      // A default of NOAUTH forces BINARY even when transportMode asked for SASL or HTTP.
      if (AuthMech.NOAUTH == m_settings.m_authMech) {
        m_settings.m_transportMode = TransportMode.BINARY;
      }
    }

    var = getOptionalSetting("ConnSchema", in_requestMap);
    m_definedSettings.put("ConnSchema", true);

    // The literal string "NULL" counts as not set, so both an absent ConnSchema and
    // ConnSchema=NULL give the schema "default" plus a warning.
    if (null != var && !var.getString().equals("NULL")) {
      m_settings.m_Schema = var.getString();
    } else {
      m_settings.m_Schema = "default";
      if (null != getWarningListener()) {
        getWarningListener().postWarning(
            new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.CONN_DEFAULT_PROP_ERR_SCHEMA_NAME_NOT_DEFINED
                    .name()));
      }
    }

    var = getOptionalSetting("KrbHostFQDN", in_requestMap);
    m_definedSettings.put("KrbHostFQDN", true);

    if (null != var) {
      // Extract the value from the connection string.
      m_settings.m_krbHostFQDN = var.getString();
      // KrbHostFQDN value not required when connecting via ZooKeeper.
      if (false == m_settings.m_dynamicServerDiscovery) {
        // _HOST is replaced with the hostname that the client is
        // making the connection to.
        if (m_settings.m_krbHostFQDN.equals("_HOST")) {
          // The substitution happens only for direct connections. With ZooKeeper the value stays
          // the literal "_HOST", because no single host is known at this point.
          m_settings.m_krbHostFQDN = m_settings.m_host;
        }
      }
      // KrbHostFQDN is not validated in this section.
    }

    var = getOptionalSetting("KrbRealm", in_requestMap);
    m_definedSettings.put("KrbRealm", true);
    if (null != var) {
      m_settings.m_krbRealm = var.getString();
    }

    var = getOptionalSetting("KrbServiceName",
        in_requestMap);
    m_definedSettings.put("KrbServiceName", true);

    if (null != var) {
      m_settings.m_krbServiceName = var.getString();
    }

    // AUTO_DETECT is assigned before the property is read, so an out-of-range or non-integer
    // krbAuthType only posts a warning and leaves this value in place.
    m_settings.m_krbAuthType = KrbAuthType.AUTO_DETECT;
    var = getOptionalSetting("krbAuthType", in_requestMap);
    m_definedSettings.put("krbAuthType", true);
    if (null != var) {
      try {
        // If value for Krb Auth Type is not one of the accepted
        // values, use default.
        if (var.getInt() >= KrbAuthType.values().length || var.getInt() < 0) {
          if (null != getWarningListener()) {
            getWarningListener()
                .postWarning(
                    new Warning(
                        WarningCode.GENERAL_WARNING,
                        HiveCommonJDBC.HIVE_ERROR,
                        HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE
                            .name()));
          }
        } else {
          // The integer is used as an enum ordinal. For example, 0 selects the first KrbAuthType
          // constant.
          m_settings.m_krbAuthType = KrbAuthType.values()[var.getInt()];
        }
      } catch (Exception ex) {
        // KrbAuthType incorrect format
        if (null != getWarningListener()) {
          getWarningListener()
              .postWarning(
                  new Warning(
                      WarningCode.GENERAL_WARNING,
                      HiveCommonJDBC.HIVE_ERROR,
                      HiveJDBCMessageKey.CONN_KERBEROS_AUTHENTICATION_INVALID_KRB_AUTH_TYPE
                          .name()));
        }
      }
    }

    // Credentials are cleared so that only the mechanisms that need them get values. UID and PWD
    // are marked as handled regardless of the mechanism, so they are never forwarded as SET
    // statements.
    m_settings.m_username = null;
    m_settings.m_password = null;

    m_definedSettings.put("UID", true);
    if (AuthMech.SASL_PLAIN_UID == m_settings.m_authMech
        || AuthMech.UIDPWD == m_settings.m_authMech) {
      // When the user chose the mechanism, a missing UID goes through getRequiredSetting.
      // Otherwise a missing or empty UID becomes "anonymous" with a warning.
      if (m_authMechSpecifiedByUser) {
        var = getRequiredSetting("UID", in_requestMap);
        m_settings.m_username = var.getString();
      } else {
        var = getOptionalSetting("UID", in_requestMap);
        if (null != var) {
          m_settings.m_username = var.getString();
        }

        if (null == m_settings.m_username
            || m_settings.m_username.length() == 0) {
          m_settings.m_username = "anonymous";
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET.name(),
                    new String[] { "UID", "anonymous" }));
          }
        }
      }
    }

    m_definedSettings.put("PWD", true);
    // A password is read only for UIDPWD. SASL_PLAIN_UID takes a user name but leaves the password
    // null.
    if (AuthMech.UIDPWD == m_settings.m_authMech) {
      if (m_authMechSpecifiedByUser) {
        var = getRequiredSetting("PWD", in_requestMap);
        m_settings.m_password = var.getString();
      } else {
        var = getOptionalSetting("PWD", in_requestMap);
        if (null != var) {
          m_settings.m_password = var.getString();
        }

        if (null == m_settings.m_password
            || m_settings.m_password.length() == 0) {
          m_settings.m_password = "anonymous";
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_PARAMETER_NOT_SET.name(),
                    new String[] { "PWD", "anonymous" }));
          }
        }
      }
    }

    // These SSL property names are marked as handled even when SSL is off, so they are not sent to
    // the server. AllowAllHostNames is marked only inside the SSL block, so when SSL is off it is
    // forwarded as a SET statement.
    m_definedSettings.put("SSLKeyStore", true);
    m_definedSettings.put("SSLKeyStorePwd", true);
    m_definedSettings.put("SSLTrustStore", true);
    m_definedSettings.put("SSLTrustStorePwd", true);
    m_definedSettings.put("AllowSelfSignedCerts", true);
    m_definedSettings.put("CAIssuedCertNamesMismatch", true);
    m_definedSettings.put("SubjectAlternativeNamesHostNames", true);
    if (m_settings.m_enableSSL) {
      var = getOptionalSetting("SSLKeyStore", in_requestMap);
      if (null != var) {
        m_settings.m_sslKeyStore = var.getString();
      }

      var = getOptionalSetting("SSLKeyStorePwd", in_requestMap);
      if (null != var) {
        m_settings.m_sslKeyStorePwd = var.getString();
      }
      

      var = getOptionalSetting("SSLTrustStore", in_requestMap);
      if (null != var) {
        m_settings.m_sslTrustStore = var.getString();
      }

      var = getOptionalSetting("SSLTrustStorePwd", in_requestMap);
      if (null != var) {
        m_settings.m_sslTrustStorePwd = var.getString();
      }

      // With SSL on, self-signed certificates are refused unless AllowSelfSignedCerts is exactly
      // 1. A non-integer value only posts a warning that names false as the value used.
      m_settings.m_allowSelfSigned = false;
      var = getOptionalSetting(
          "AllowSelfSignedCerts", in_requestMap);
      if (null != var) {
        try {
          if (1 == var.getInt()) {
            m_settings.m_allowSelfSigned = true;
          }
        } catch (Exception e) {
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
                    new String[] { var.getString(),
                        "AllowSelfSignedCerts",
                        "false" }));
          }
        }
      }

      // AllowAllHostNames and CAIssuedCertNamesMismatch both feed the same flag. When
      // AllowAllHostNames=1 the second property is not read at all, and otherwise either one set
      // to 1 turns the flag on.
      m_settings.m_certNamesMismatch = false;

      var = getOptionalSetting("AllowAllHostNames", in_requestMap);
      m_definedSettings.put("AllowAllHostNames", true);
      if (null != var) {
        try {
          if (1 == var.getInt()) {
            m_settings.m_certNamesMismatch = true;
          }
        } catch (Exception e) {
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
                    new String[] { var.getString(),
                        "AllowAllHostNames",
                        "false" }));
          }
        }
      }

      if (!m_settings.m_certNamesMismatch) {
        var = getOptionalSetting(
          "CAIssuedCertNamesMismatch", in_requestMap);
        if (null != var) {
          try {
            if (1 == var.getInt()) {
              m_settings.m_certNamesMismatch = true;
            }
          } catch (Exception e) {
            if (null != getWarningListener()) {
              getWarningListener().postWarning(
                  new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                      HiveJDBCMessageKey.CONN_INVALID_CONN_PROP_VAL_ERR.name(),
                      new String[] { var.getString(),
                          "CAIssuedCertNamesMismatch",
                          "false" }));
            }
          }
        }
      }
      
      // Unlike the other SSL options, a non-integer SubjectAlternativeNamesHostNames aborts the
      // connection instead of posting a warning. Any integer other than 1 turns the check off.
      m_settings.m_hostNameInSAN = true;
      var = getOptionalSetting("SubjectAlternativeNamesHostNames", in_requestMap);
      if (null != var) {
        try {
          m_settings.m_hostNameInSAN = var.getInt() == 1;
        } catch (Exception e) {
          ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
              .createGeneralException(
                  HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                  new String[] { 
                      "SubjectAlternativeNamesHostNames", var.getString(),
                      "0 , 1" });
          errorException.initCause(e);
          throw errorException;
        }
      }
    }

    // The default value may be changed by the product specific classes.
    var = getOptionalSetting("UseNativeQuery", in_requestMap);
    m_definedSettings.put("UseNativeQuery", true);
    if (null != var) {
      try {
        // UseNativeQuery is read before StripCatalogName, which consults it. Any integer other
        // than 1 turns it off, and a non-integer value aborts the connection.
        m_settings.m_useNativeQuery = var.getInt() == 1;
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.CONN_NATIVEMODE_ERR
                .name(), e.getMessage());
        errorException.initCause(e);
        throw errorException;
      }
    }

    var = getOptionalSetting("DelegationUID", in_requestMap);
    m_definedSettings.put("DelegationUID", true);
    if (null != var) {
      try {
        m_settings.m_delegationUID = var.getString();
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.CONN_DELEGATIONUID_ERR
                .name(), e.getMessage());
        errorException.initCause(e);
        throw errorException;
      }
    }

    var = getOptionalSetting("DefaultStringColumnLength",
        in_requestMap);
    m_definedSettings.put("DefaultStringColumnLength", true);
    if (null != var) {
      try {
        // Zero or negative lengths, for example -5, fall back to VARCHAR_DEFAULT_COLUMN_SIZE with
        // a warning. A value that cannot be read as a short, such as "abc", falls back the same
        // way but with a different warning text.
        m_settings.m_stringColumnSize = var.getShort();
        if (m_settings.m_stringColumnSize <= 0
            || m_settings.m_stringColumnSize > Short.MAX_VALUE) {
          m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE;
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_STRINGCOLUMNSIZE_ERR.name(),
                    new String[] { "Column size value is invalid." }));
          }
        }
      } catch (Exception e) {
        m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_DEFAULT_COLUMN_SIZE;
        if (null != getWarningListener()) {
          getWarningListener().postWarning(
              new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey
                  .CONN_STRINGCOLUMNSIZE_ERR.name(),
                  new String[] { "Column size data type is invalid." }));
        }
      }
    }

    var = getOptionalSetting("AsyncExecPollInterval",
        in_requestMap);
    m_definedSettings.put("AsyncExecPollInterval", true);
    if (null != var) {
      try {
        m_settings.m_asyncExecPollInterval = var.getInt();
        // Zero or negative intervals revert to DEFAULT_ASYNC_EXEC_POLL_INTERVAL, so the value used
        // is always positive.
        if (0 >= m_settings.m_asyncExecPollInterval) {
          m_settings.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_ASYNCEXECPOLLINTERVAL_ERR.name()));
          }
        }
      } catch (Exception e) {
        m_settings.m_asyncExecPollInterval = HiveCommonJDBC.DEFAULT_ASYNC_EXEC_POLL_INTERVAL;
        if (null != getWarningListener()) {
          getWarningListener().postWarning(
              new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey
                  .CONN_ASYNCEXECPOLLINTERVAL_ERR.name()));
        }
      }
    }

    var = getOptionalSetting("FetchEndWaitTime", in_requestMap);
    m_definedSettings.put("FetchEndWaitTime", true);
    if (null != var) {
      try {
        // Any long is accepted, including zero or negative. Only a value that cannot be read as a
        // long reverts to DEFAULT_FETCH_END_WAIT_TIME, and the warning carries that default.
        m_settings.m_fetchEndWaitTime = var.getLong();
      } catch (Exception e) {
        m_settings.m_fetchEndWaitTime = HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME;
        if (null != getWarningListener()) {
          getWarningListener().postWarning(
              new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey
                  .CONN_INVALID_CONN_PROP_VAL_ERR.name(), 
                  new String[] {var.getString(), 
                      "FetchEndWaitTime", 
                      String.valueOf(HiveCommonJDBC.DEFAULT_FETCH_END_WAIT_TIME)}));
        }
      }
      
    }

    // This variable is kept separate because, after the client is created, whether SocketTimeOut
    // was given at all decides if a reconnect without a timeout is needed.
    Variant socketTimeoutVar = getOptionalSetting("SocketTimeOut", in_requestMap);
    m_definedSettings.put("SocketTimeOut", true);
    if (null != socketTimeoutVar) {
      try {
        // Convert the value from seconds to milliseconds.
        m_settings.m_timeout = socketTimeoutVar.getInt() * 1000;
        if (m_settings.m_timeout < 0) {
          m_settings.m_timeout = 0;
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_SOCKETTIMEOUT_ERR.name(),
                    new String[] { "Timeout value cannot be negative." }));
          }
        }
      } catch (Exception e) {
        m_settings.m_timeout = 0;
        if (null != getWarningListener()) {
          getWarningListener().postWarning(
              new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey
                  .CONN_SOCKETTIMEOUT_ERR.name(),
                  new String[] { "Timeout value must be an integer." }));
        }
      }
    }

    var = getOptionalSetting("RowsFetchedPerBlock",
        in_requestMap);
    m_definedSettings.put("RowsFetchedPerBlock", true);
    if (null != var) {
      try {
        m_settings.m_rowsFetchedPerBlock = var.getInt();
        // Zero passes this check and is kept. Only negative values and non-integers revert to
        // 10000.
        if (m_settings.m_rowsFetchedPerBlock < 0) {
          m_settings.m_rowsFetchedPerBlock = 10000;
          if (null != getWarningListener()) {
            getWarningListener().postWarning(
                new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, HiveJDBCMessageKey
                    .CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
                    new String[] { "Value of RowsFetchedPerBlock cannot be negative." }));
          }
        }
      } catch (Exception e) {
        m_settings.m_rowsFetchedPerBlock = 10000;
        if (null != getWarningListener()) {
          getWarningListener()
              .postWarning(
                  new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                      HiveJDBCMessageKey.CONN_ROWSFETCHEDPERBLOCK_ERR.name(),
                      new String[] { "Value of RowsFetchedPerBlock must be an integer." }));
        }
      }
    }

    var = getOptionalSetting("DecimalColumnScale",
        in_requestMap);
    m_definedSettings.put("DecimalColumnScale", true);
    if (null != var) {
      try {
        m_settings.m_decimalColumnScale = var.getShort(); // Value of type short
                                                          // is needed here.
        if (m_settings.m_decimalColumnScale < 0
            || m_settings.m_decimalColumnScale > 38) {
          m_settings.m_decimalColumnScale = HiveCommonJDBC.DEFAULT_DECIMAL_SCALE;
          if (null != getWarningListener()) {
            getWarningListener()
                .postWarning(
                    new Warning(
                        WarningCode.GENERAL_WARNING,
                        HiveCommonJDBC.HIVE_ERROR,
                        HiveJDBCMessageKey.CONN_DECIMALCOLUMNSCALE_ERR.name(),
                        new String[] { "Value of Decimal Column Scale must be less than 38 and greater or equal to 0." }));
          }
        }
      } catch (Exception e) {
        m_settings.m_decimalColumnScale = HiveCommonJDBC.DEFAULT_DECIMAL_SCALE;
        if (null != getWarningListener()) {
          getWarningListener()
              .postWarning(
                  new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR,
                      HiveJDBCMessageKey.CONN_DECIMALCOLUMNSCALE_ERR.name(),
                      new String[] { "Value of Decimal Column Scale must be an integer." }));
        }
      }
    }

    var = getOptionalSetting("CatalogSchemaSwitch", in_requestMap);
    m_definedSettings.put("CatalogSchemaSwitch", true);
    if (null != var) {
      try {
        // Only 0 changes the value, and it can only turn the switch off. Any other integer keeps
        // the branding default, which may itself be false.
        if (var.getInt()==0) {
          m_settings.m_switchCataANDSchema = false;
        }
      } catch (IncorrectTypeException e) {
        ErrorException errorException =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_TYPE_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
        throw errorException;
      } catch (Exception e) {
        ErrorException errorException =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_SWITCHCATASCHEMA_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
        throw errorException;
      }
    }

    var = getOptionalSetting("PreparedMetaLimitZero", in_requestMap);
    m_definedSettings.put("PreparedMetaLimitZero", true);
    if (null != var) {
      try {
        // Any integer other than 1 disables the LIMIT 0 behaviour for prepared statement metadata.
        if (var.getInt() == 1) {
          m_settings.m_preparedStmtGetMetadataLimitZero = true;
        } else {
          m_settings.m_preparedStmtGetMetadataLimitZero = false;
        }
      } catch (IncorrectTypeException e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_TYPE_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
        throw errorException;
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_PREPAREDMETALIMITZERO_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
        throw errorException;
      }
    }

    var = getOptionalSetting("LowerCaseResultSetColumnName", in_requestMap);
    m_definedSettings.put("LowerCaseResultSetColumnName", true);
    if (null != var) {
      try {      
        // Integers other than 0 or 1 leave SERVER_DETERMINED in place. On a non-integer value
        // getWarningListener is called without the null check used elsewhere.
        if (var.getInt() == 0) {
          m_settings.m_lowercaseColumnNameAliase = HiveJDBCCasePreservingAlias.PRESERVE_CASE;
        } else if (var.getInt() == 1) {
          m_settings.m_lowercaseColumnNameAliase = HiveJDBCCasePreservingAlias.LOWERCASE;
        } 
      } catch (Exception e) {
        getWarningListener().postWarning(
            new Warning(
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.CONN_LOWERCASE_COLUMNNAME_ALIASE_ERROR
                    .name()));
      }
    }

    var = getOptionalSetting("PushdownCatalogFunctionFilters", in_requestMap);
    m_definedSettings.put("PushdownCatalogFunctionFilters", true);
    if (null != var) {
      try {
        if (var.getInt() == 1) {
          m_settings.m_pushdownCatalogFunctionFilters = true;
        } else {
          m_settings.m_pushdownCatalogFunctionFilters = false;
        }
      } catch (Exception e) {
        // A non-integer value restores the default of true and posts a warning instead of
        // aborting.
        m_settings.m_pushdownCatalogFunctionFilters = true;
        getWarningListener().postWarning(
            new Warning(
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.CONN_PUSHDOWN_CATALOG_FUNCTION_FILTERS_ERROR
                    .name()));
      }
    }

    var = getOptionalSetting("StripCatalogName", in_requestMap);
    m_definedSettings.put("StripCatalogName", true);
    if (null != var) {
      try {
        // StripCatalogName=0 takes effect only when native queries are off. For example, with
        // UseNativeQuery=1 the value 0 is ignored and stripping stays on, unless the
        // catalog/schema switch below turns it off.
        if (var.getInt() == 0
            && false == m_settings.m_useNativeQuery) {
          m_settings.m_stripCatalogName = false;
        }
      } catch (IncorrectTypeException e) {
        ErrorException errorException =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_TYPE_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
        throw errorException;
      } catch (Exception e) {
        ErrorException errorException =
            HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_STRIPCATALOGNAME_ERR.name(),
                e.getMessage());
        errorException.initCause(e);
        throw errorException;
      }
    }

    // The switch overrides the property. For example, StripCatalogName=1 with CatalogSchemaSwitch
    // left on still ends with stripping disabled.
    if (m_settings.m_switchCataANDSchema) {
      // Disable stripping of catalog names regardless of the setting.
      m_settings.m_stripCatalogName = false;
    }

    var = getOptionalSetting("userGSSCredentialID", in_requestMap);
    m_definedSettings.put("userGSSCredentialID", true);
    if (null != var) {
      // The ID is looked up in the shared HiveCommonGSSCredentialMap and the entry is removed once
      // found, so each registered credential is used by one connection. An unknown ID is ignored
      // without a warning.
      GSSCredential gssCredential = HiveCommonGSSCredentialMap.get(var.getString());
      if(null != gssCredential) {
        m_settings.m_userGSSCredential = gssCredential;
        HiveCommonGSSCredentialMap.remove(var.getString());
      }
    }
    
    // The coercion map is on by default. Any integer other than 1 turns it off, and a non-integer
    // value aborts the connection.
    m_settings.m_useCustomCoercionMap = true;
    var = getOptionalSetting("UseCustomTypeCoercionMap", in_requestMap);
    m_definedSettings.put("UseCustomTypeCoercionMap", true);
    if (null != var) {
      try {
         m_settings.m_useCustomCoercionMap = (var.getInt() == 1);
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                new String[] { "UseCustomTypeCoercionMap", var.getString(),
                    "0 , 1" });
        errorException.initCause(e);
        throw errorException;
      }
    }
    
    var = getOptionalSetting("AutomaticColumnRename", in_requestMap);
    m_definedSettings.put("AutomaticColumnRename", true);
    if (null != var) {
      try {
         // AutomaticColumnRename keeps the false default assigned earlier unless the value is
         // exactly 1.
         m_settings.m_automaticColumnRename = (var.getInt() == 1);
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                new String[] { "AutomaticColumnRename", var.getString(),
                    "0 , 1" });
        errorException.initCause(e);
        throw errorException;
      }
    }
    
    // HiveAsyncQueryTest is reset to false on each connection before the optional override is
    // read.
    m_settings.m_hiveAsyncQueryTest = false;
    var = getOptionalSetting("HiveAsyncQueryTest", in_requestMap);
    m_definedSettings.put("HiveAsyncQueryTest", true);
    if (null != var) {
      try {
         m_settings.m_hiveAsyncQueryTest = (var.getInt() == 1);
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                new String[] { "HiveAsyncQueryTest", var.getString(),
                    "0 , 1" });
        errorException.initCause(e);
        throw errorException;
      }
    }

    var = getOptionalSetting("DelegationToken", in_requestMap);
    m_definedSettings.put("DelegationToken", true);
    if (null != var) {
      try {
         // The token is stored as given. It is marked as handled, so it is not forwarded as a SET
         // statement.
         m_settings.m_delegationToken = var.getString();
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                new String[] { "DelegationToken", var.getString() });
        errorException.initCause(e);
        throw errorException;
      }
    }
    
    // Give the product specific implementation of HiveJDBCCommonConnection
    // an opportunity to set/reset their Connection specific settings.
    setDriverSpecificSettings();

    // If a login timeout is given and the socket timeout is unset or longer,
    // the first connection attempt uses the login timeout as socket timeout.
    boolean loginTimeoutReset = false;
    // The login timeout is given in seconds, the socket timeout in milliseconds.
    int oldTimeout = m_settings.m_timeout;
    // The login timeout is converted to milliseconds and used only when it is tighter than the
    // socket timeout or no socket timeout is set. For example, a login timeout of 10 s with
    // SocketTimeOut=30 gives 10000 ms for the first attempt, while SocketTimeOut=5 keeps 5000 ms.
    // A login timeout of 0 never applies.
    int newTimeout = in_loginTimeoutSecs * 1000;
   
    if (0 != in_loginTimeoutSecs && (0 == m_settings.m_timeout || m_settings.m_timeout > newTimeout)) {
      m_settings.m_timeout = newTimeout;
      loginTimeoutReset = true;
    }
    
    // The factory comes from the driver singleton, which has to be a HiveJDBCCommonDriver for this
    // cast to work.
    IHiveClientFactory hiveClientFactory = ((HiveJDBCCommonDriver) DSIDriverSingleton
        .getInstance()).getClientFactory();
    // The first client is created with the settings as they stand, including the temporary
    // login-based timeout and anything setDriverSpecificSettings changed.
    m_hiveClient = hiveClientFactory.createClient(m_settings, m_log, getWarningListener());

    // Restore the configured socket timeout.
    m_settings.m_timeout = oldTimeout;
    
    // Without a SocketTimeOut property, reconnect without a socket timeout.
    // If the login timeout was applied, reconnect with the configured one.
    if (null == socketTimeoutVar
        && 0 != m_settings.m_timeout) {
      // Reached when no SocketTimeOut property was given but the settings still carry a nonzero
      // timeout, which by this point can only come from setDriverSpecificSettings. The first
      // session is closed, and a second client is created with the timeout cleared to 0.
      m_hiveClient.closeSession();
      m_settings.m_timeout = 0;
      m_hiveClient = hiveClientFactory.createClient(m_settings, m_log, getWarningListener());
    } else if (loginTimeoutReset)  {
      // Reached when the login timeout was applied. For example, with a login timeout of 10 s and
      // SocketTimeOut=30, the first client used 10000 ms and this second client uses the restored
      // 30000 ms.
      m_hiveClient.closeSession();
      m_hiveClient = hiveClientFactory.createClient(m_settings, m_log, getWarningListener());
    }

    // If we are using zk, make sure we declare port as a defined property. 
    if (null != zkVar) {
      // Port is marked as handled for ZooKeeper connections only here, after client creation but
      // still before the SET loop, so a Port property is not forwarded.
      m_definedSettings.put("Port", true);
    }

    // Set user/session setting for all the user defined properties
    TreeMap<String, String> userPropertiesMap = new TreeMap<String, String>();
    // Every request key that was not handled becomes a session setting, apart from the four
    // logging properties. Those four are matched by exact, case-sensitive spelling, unlike the
    // lookups in m_definedSettings.
    Iterator<String> keys = in_requestMap.getKeysIterator();
    while (keys.hasNext()) {
      String propName = keys.next();
      if ( m_definedSettings.containsKey(propName) ) {
        // This property is already handled, so don't handle again
        continue;
      } else if ( !propName.equals("DriverLocale") 
          && !propName.equals("LogLevel")
          && !propName.equals("LogPath") 
          && !propName.equals("LogNamespace")) {
        // The TreeMap orders the keys, so the SET statements go out sorted by property name.
        userPropertiesMap.put(propName, in_requestMap.getProperty(propName)
            .getString());
      }
    }
    
    LogUtilities.logDebug(userPropertiesMap.toString(), m_log);

    for (String key : userPropertiesMap.keySet()) {
      // For example, a property named a.b with value 1 becomes "SET a.b=1". The value is appended
      // as it is, without quoting.
      String query = "SET " + key + "="
          + userPropertiesMap.get(key);
      try {
        // A failed SET posts a warning with the server's message and the loop moves on, so one
        // rejected setting does not fail the connection.
        m_hiveClient.executeUpdate(query, null);
      } catch (ErrorException e) {
        if (null != getWarningListener()) {
          getWarningListener().postWarning(
              new Warning(WarningCode.GENERAL_WARNING, HiveCommonJDBC.HIVE_ERROR, e
                  .getMessageKeyOrText(), e.getMessageParams()));
        }
      }
    }
    
    // Now that a client exists, the platform utilities choose the column indexes from the server
    // version. The two ShowTables properties below can then override them.
    m_settings.m_tableNameColIndex = m_settings.m_platformVersionUtils.getTableNameColIndex(m_settings.m_serverVersion);
    m_settings.m_isTemporaryColIndex = m_settings.m_platformVersionUtils.getIsTemporaryColIndex(m_settings.m_serverVersion);
    
    // ShowTablesTableNameColIdx and ShowTablesIsTempTableColIdx are not added to
    // m_definedSettings, so they were also sent to the server as SET statements by the loop above.
    var = getOptionalSetting("ShowTablesTableNameColIdx", in_requestMap);
    if (null != var) {
      try {
        int val = var.getInt();
        // Negative values are ignored and keep the version-derived index. For example, -1 keeps
        // the index, while 2 replaces it.
        m_settings.m_tableNameColIndex = 0 <= val ? val : m_settings.m_tableNameColIndex;
      } catch (Exception e) {
        getWarningListener().postWarning(
            new Warning(
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_SHOW_TABLES_TABLE_NAME_COL_IDX.name()));
      }
    }
    var = getOptionalSetting("ShowTablesIsTempTableColIdx", in_requestMap);
    if (null != var) {
      try {
        int val = var.getInt();
        // As above, a negative value leaves the index derived from the server version in place.
        m_settings.m_isTemporaryColIndex = 0 <= val ? val : m_settings.m_isTemporaryColIndex;
      } catch (Exception e) {
        getWarningListener().postWarning(
            new Warning(
                WarningCode.GENERAL_WARNING,
                HiveCommonJDBC.HIVE_ERROR,
                    HiveJDBCMessageKey.CONN_SHOW_TABLES_IS_TEMP_TABLE_COL_IDX.name()));
      }
    }
  }

  /**
   * Like the other token methods, this works only with an HS2Client. Failures are wrapped with the
   * owner and renewer in the message.
   */
  public String getDelegationToken(String in_owner, String in_renewer)
      throws ErrorException {
    if (m_hiveClient instanceof HS2Client) {
      try {
        // Traced example: a returned token "ab+/c=" comes back as "ab-_c", with '=' padding
        // removed, '+' mapped to '-' and '/' mapped to '_'.
        String token = ((HS2Client) m_hiveClient).getDelegationToken(in_owner,
            in_renewer);

        // Convert the base 64 token to the URL safe base 64 form without padding.
        return token.replace("=", "").replace("+", "-").replace("/", "_");
      } catch (Exception ex) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.GET_DELEGATION_TOKEN_ERR.name(),
                new String[] { ex.getMessage(), in_owner, in_renewer });
        errorException.initCause(ex);
        throw errorException;
      }
    } else {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
          "getDelegationToken");
    }

  }

  /**
   * Reference to the HiveClient that lets a connection execute statements.
   * Statements need this too of course.
   */
  public IHiveClient getHiveClient() {
    return m_hiveClient;
  }

  /**
   * Returns the IScalarFnMetadataHandler that has been associated with the driver. 
   */
  public abstract IScalarFnMetadataHandler getScalarFnMetadataHandler();
  
  /**
   * Get the current settings
   * 
   */
  public HiveJDBCSettings getSettings() {
    return m_settings;
  }
  
  /**
   * Get a reference to a thread pool.
   */
  public ExecutorService getThreadPool() {
    return m_threadPool;
  }

  @Override
  public void handleException(Exception e) throws ErrorException {
    // The chain examined is e, then an ErrorException cause, then a TTransportException, then
    // either a SocketTimeoutException or a ConnectException whose message contains "connection
    // timed out". Only that exact shape is converted, and everything else goes to the superclass
    // handler.
    boolean handledException = false;
    // Report socket timeouts thrown by Thrift as login timeouts.
    if ((null != e) && !(e instanceof TimeoutException)) {
      Throwable cause = e.getCause();
      if (null != cause) {
        if (cause instanceof ErrorException) {
          cause = cause.getCause();
          if (null != cause && cause instanceof TTransportException) {
            Throwable transportException = cause;
            cause = cause.getCause();
            if (null != cause) {
              if (cause instanceof SocketTimeoutException) {
                handledException = true;
              } else if (cause instanceof ConnectException) {
                String causeMsg = cause.getMessage();
                // The message is lower-cased before matching, so "Connection Timed Out" also
                // counts as a timeout.
                if (null != causeMsg && causeMsg.toLowerCase().contains("connection timed out")) {
                  handledException = true;
                }
              }
              if (handledException) {
                // The error uses DIAG_CONN_TIMEOUT_EXPIRED with the transport exception's message,
                // or "Unknown" if that message is null, and keeps the transport exception as its
                // cause.
                ErrorException errorException = new ErrorException(
                    DiagState.DIAG_CONN_TIMEOUT_EXPIRED, DSDriver.JDBC_ERROR,
                    CommonJDBCMessageKey.CONN_LOGINTIMEOUT_ERR.name(),
                    new String[] { null != transportException.getMessage() ? transportException.getMessage() : "Unknown" });
                errorException.initCause(transportException);
                throw errorException;
              }
            }
          }
        }
      }
    }
    // Reached for every exception that is not converted above, including a null e.
    super.handleException(e);
  }

  /**
   * Same HS2Client requirement as getDelegationToken. Here the localized message of the failure is
   * passed into the error text.
   */
  public void renewDelegationToken(String in_delegationToken)
      throws ErrorException {
    if (m_hiveClient instanceof HS2Client) {
      try {
        ((HS2Client) m_hiveClient).renewDelegationToken(in_delegationToken);
      } catch (Exception ex) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.RENEW_DELEGATION_TOKEN_ERR.name(),
                new String[] { ex.getLocalizedMessage(), in_delegationToken });
        errorException.initCause(ex);
        throw errorException;
      }
    } else {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.UNSUPPORTED_OPERATION_ERR.name(),
          "renewDelegationToken");
    }
  }

  /**
   * <p>
   * Converts the given SQL string to the native syntax of the data source.
   * 
   * This method is used to parse Query Comments.
   */
  @Override
  public String toNativeSQL(String in_string) {
    LogUtilities.logFunctionEntrance(getConnectionLog(), in_string);

    // Uses the settings from establishConnection, and the platform utilities decide from the
    // server version whether comment hints in the query are kept.
    return ParseQueryUtils.parseCommentsOnSingleQuery(in_string,
        m_settings.m_platformVersionUtils.supportsQueryCommentHints(
        m_settings.m_serverVersion));
  }

  /**
   * <p>
   * Allows settings to update without a connection reset. This method is used
   * to update the settings while while and between queries on an existing
   * connection.
   */
  @Override
  public ConnSettingResponseMap updateConnectionSettings(
      ConnSettingRequestMap in_requestMap) throws ErrorException {
    LogUtilities.logFunctionEntrance(getConnectionLog());

    // Logging defaults to OFF with no path and an empty namespace when the request map does not
    // name them.
    String logPath = null;
    LogLevel logLevel = LogLevel.OFF;
    String logNamespace = "";

    Variant logPathVar = getOptionalSetting("LogPath", in_requestMap);
    Variant logLevelVar = getOptionalSetting("LogLevel", in_requestMap);
    Variant logNamespaceVar = getOptionalSetting("LogNamespace",
        in_requestMap);

    if (null != logPathVar) {
      logPath = logPathVar.getString();
    }

    if (null != logLevelVar) {
      logLevel = LogLevel.getLogLevel(logLevelVar.getString());
    }

    if (null != logNamespaceVar) {
      logNamespace = logNamespaceVar.getString();
    }

    // createConnectionLog builds a logger only while m_log is null, so after the first log exists,
    // new LogPath or LogLevel values passed here do not change it.
    createConnectionLog(logLevel, logPath, logNamespace);

    // Values parsed below go into a new settings object that is passed only to the overload hook.
    // m_settings and the live client are not changed by this method.
    HiveJDBCSettings newSettings = new HiveJDBCSettings();

    // Used to hold any properties that need to be renegotiated.
    ConnSettingResponseMap responseMap = new ConnSettingResponseMap();

    Variant authVar = getOptionalSetting("AuthMech", in_requestMap);
    if (null != authVar) {
      try {
        // Values outside the accepted range are ignored.
        if (authVar.getInt() < AuthMech.values().length && authVar.getInt() >= 0) {
          newSettings.m_authMech = AuthMech.values()[authVar.getInt()];
        }
      } catch (Exception ex) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(HiveJDBCMessageKey.CONN_CONF_ERROR
                .toString(), ex.getMessage());
        errorException.initCause(ex);
        throw errorException;
      }
    }

    // HiveServerType Setting
    Variant var = getOptionalSetting("HiveServerType", in_requestMap);
    if (null != var) {
      try {
        if (1 == var.getInt()) {
          newSettings.m_hiveServerType = HiveServerType.HiveServer1;
        } else if (2 == var.getInt()) {
          newSettings.m_hiveServerType = HiveServerType.HiveServer2;
        }
      } catch (Exception ex) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_HIVESERVERTYPE_ERR.name(),
                ex.getMessage());
        errorException.initCause(ex);
        throw errorException;
      }
    }

    var = getOptionalSetting("ssl", in_requestMap);
    // ssl is added to m_definedSettings again here; the key was already present after
    // establishConnection.
    m_definedSettings.put("ssl", true);
    if (var != null) {
      try {
        boolean sslSelector = (var.getInt() == 1);
        if (sslSelector) {
          newSettings.m_enableSSL = true;
        } else {
          newSettings.m_enableSSL = false;
        }
      } catch (Exception e) {
        ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages
            .createGeneralException(
                HiveJDBCMessageKey.CONN_CONF_ERROR.name(),
                new String[] { "ssl", var.getString(), "0 , 1" });
        errorException.initCause(e);
        throw errorException;
      }
    }

    var = getOptionalSetting("transportMode", in_requestMap);
    if (null != var) {
      String transportModeString = var.getString();
      // Unlike establishConnection, "http" is accepted here without checking platform support, and
      // any unknown value quietly becomes SASL with no warning.
      if (transportModeString
          .equalsIgnoreCase("http")) {
        newSettings.m_transportMode = TransportMode.HTTP;
      } else if (transportModeString
          .equalsIgnoreCase("binary")) {
        newSettings.m_transportMode = TransportMode.BINARY;
      } else {
        newSettings.m_transportMode = TransportMode.SASL;
      }
    }

    // If zk key is set, zk is being used
    var = getOptionalSetting("zk", in_requestMap);

    // Only the presence of zk matters here; its server list is not parsed.
    if (null != var) {
      newSettings.m_dynamicServerDiscovery = true;
    } else {
      newSettings.m_dynamicServerDiscovery = false;
    }


    // Check for all properties that can be set upstream by the application.
    verifyRequiredSetting("DatabaseType", in_requestMap,
        responseMap);
    verifyOptionalSetting("DefaultStringColumnLength",
        in_requestMap, responseMap);
    verifyOptionalSetting("AsyncExecPollInterval",
        in_requestMap, responseMap);
    verifyOptionalSetting("RowsFetchedPerBlock",
        in_requestMap, responseMap);
    verifyOptionalSetting("AuthMech", in_requestMap, responseMap);
    verifyOptionalSetting("SocketTimeOut", in_requestMap,
        responseMap);
    verifyOptionalSetting("DelegationUID", in_requestMap,
        responseMap);
    verifyOptionalSetting("ConnSchema", in_requestMap,
        responseMap);
    verifyOptionalSetting("ssl", in_requestMap, responseMap);
    verifyOptionalSetting("CatalogSchemaSwitch",
        in_requestMap, responseMap);
    verifyOptionalSetting("PreparedMetaLimitZero",
        in_requestMap, responseMap);
    verifyOptionalSetting("UseNativeQuery",
        in_requestMap, responseMap);
    verifyOptionalSetting("UseCustomTypeCoercionMap",
        in_requestMap, responseMap);
    verifyOptionalSetting("StripCatalogName",
        in_requestMap, responseMap);
    verifyOptionalSetting("AutomaticColumnRename",
        in_requestMap, responseMap);
    verifyOptionalSetting("DelegationToken",
        in_requestMap, responseMap);

    // Subclasses override the overload to compare newSettings with the live connection and add
    // properties to renegotiate.
    return updateConnectionSettings(newSettings, in_requestMap, responseMap);
  }

  /**
   * Hook for subclasses to check the given settings against the current
   * connection. The default implementation returns the response map as is.
   * 
   * @param in_settings
   *          The HiveJDBC settings read from the request map.
   * @param in_requestMap
   *          The list of optional settings.
   * @param out_responseMap
   *          The response map of the properties to renegotiate.
   * 
   * @return Properties that need to be renegotiated with the server.
   */
  public ConnSettingResponseMap updateConnectionSettings(
      HiveJDBCSettings in_settings, ConnSettingRequestMap in_requestMap,
      ConnSettingResponseMap out_responseMap) {
    // The default hook accepts everything and adds nothing, so the map is returned with only what
    // the verify calls put into it.
    return out_responseMap;

  }
  
  /**
   * Called once per establishConnection, after every common property has been parsed and before
   * the client is created, so an override can change any field, including m_timeout, and the
   * change takes effect on connect.
   */
  protected void setDriverSpecificSettings() {
    // Default implementation is doing nothing here. Sub-class must override this method
  }

  /**
   * Internal method to create the connection logger.
   * 
   * @param in_logLevel
   *          The log level for the connection.
   * @param in_logPath
   *          The path for the connection log.
   * @param in_logNamespace
   *          The namespace for the connection log.
   */
  protected void createConnectionLog(LogLevel in_logLevel, String in_logPath,
    String in_logNamespace) {
    // Create log prefix
    String logPrefix = getConnectionLogFileName();

    // The static lock guards both the shared counter and the null check. Each logger gets a
    // distinct suffix: the first connection's log ends in 0, the next in 1, and so on.
    synchronized (s_loggerLock) {
      // Create the logger only once.
      if (null == m_log) {
        m_log = new DSILogger(logPrefix + Integer.toString(s_connectionID++),
            in_logLevel, in_logPath, in_logNamespace);
        // The logger takes the connection's locale at the moment it is created.
        m_log.setLocale(this.getLocale());
      }
    }
  }

  /**
   * Return the file name prefix used to create the connection's log file. MUST be overridden by the driver.
   */
  protected abstract String getConnectionLogFileName();

  /**
   * Get the product info handler, used to validate the license when connecting.
   * MUST be overridden by the driver.
   */
  protected abstract ProductInfoHandler getProductInfoHandler();

  /**
   * Determines whether the specified authentication mechanism is valid for the
   * specified transport mode.
   *
   * @param in_settings settings for the connection with the Hive Server.
   * @return True if the auth mech is valid for the specified transport mode,
   * false otherwise.
   */
  protected boolean isAuthMechValid(HiveJDBCSettings in_settings) {
    // Valid pairs: BINARY with NOAUTH or UIDPWD; SASL with SASL_KERBEROS, SASL_PLAIN_UID or
    // UIDPWD; HTTP with UIDPWD or SASL_KERBEROS. Any other transport value falls to default and
    // returns false.
    boolean isValid = false;
    switch (in_settings.m_transportMode) {
      case BINARY:
        isValid = AuthMech.NOAUTH == in_settings.m_authMech
            || AuthMech.UIDPWD == in_settings.m_authMech;
        break;
      case SASL:
        isValid = AuthMech.SASL_KERBEROS == in_settings.m_authMech
            || AuthMech.SASL_PLAIN_UID == in_settings.m_authMech
            || AuthMech.UIDPWD == in_settings.m_authMech;
        break;
      case HTTP:
        isValid = AuthMech.UIDPWD == in_settings.m_authMech
            || AuthMech.SASL_KERBEROS == in_settings.m_authMech;
        break;
      default:
        break;
    }
    return isValid;
  }

  /**
   * Sets all the default settings for the property list.
   * 
   * @throws ErrorException
   *           If an error occurs while setting the default settings for the
   *           connection.
   * 
   */
  private void setDefaultProperties() throws ErrorException {
    // Any exception from these setProperty calls, or from casting the driver singleton to read its
    // catalog name, is rethrown as CONN_DEFAULT_PROP_SETTING_ERR, which makes the constructor
    // fail.
    try {
      setProperty(101, new Variant(0, "ImpalaJDBC"));
      setProperty(139, new Variant(0, "User"));
      setProperty(22, new Variant(0, 
          ((HiveJDBCCommonDriver)DSIDriverSingleton.getInstance()).getCatalogName()));
      setProperty(58,new Variant(0, "`"));
      setProperty(66, new Variant(2, '\u0080'));
      setProperty(68, new Variant(2, '\u0080'));
      setProperty(76, new Variant(2, '\u0080'));
      setProperty(81, new Variant(2, '\u0080'));
      setProperty(83, new Variant(2, '\u0080'));
      setProperty(80, new Variant(0, "N"));
    } catch (Exception e) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.CONN_DEFAULT_PROP_SETTING_ERR.name(),
          e.getMessage());
    }
  }
}
