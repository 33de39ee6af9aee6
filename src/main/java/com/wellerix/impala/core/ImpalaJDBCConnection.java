package com.wellerix.impala.core;

import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.utilities.ConnSettingRequestMap;
import com.wellerix.dsi.core.utilities.ConnSettingResponseMap;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.HiveServerType;
import com.wellerix.hivecommon.TransportMode;
import com.wellerix.hivecommon.core.HiveJDBCCommonConnection;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.jdbc.common.ProductInfoHandler;
import com.wellerix.sqlengine.dsiext.dataengine.IScalarFnMetadataHandler;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Impala-specific extension of the generic driver connection.
 */
public class ImpalaJDBCConnection extends HiveJDBCCommonConnection {

  /**
   * Create a new connection that belongs to the specified environment.
   * @param environment The environment that the connection belongs to.
   * @throws ErrorException
   */
  public ImpalaJDBCConnection(IEnvironment environment) throws ErrorException {
    // The base constructor runs first, so the connection log and locale it sets up are in place
    // before the entrance is logged.
    super(environment);

    LogUtilities.logFunctionEntrance(getConnectionLog(), environment);
  }

  /**
   * Overriding connect() to apply Impala-driver-specific settings
   * @param in_requestMap
   * @throws ErrorException
   */
  @Override
  public void connect(ConnSettingRequestMap in_requestMap) throws ErrorException {
    // Base settings are parsed first; the Impala-only option below is layered on top and must not
    // be overwritten by the base connect.
    super.connect(in_requestMap);

    // Impala-specific settings
    m_settings.m_optimizedInsert = true;
    // OptimizedInsert defaults to enabled, so it stays true when the key is absent (null) and also
    // when it is present but unusable.
    Variant val = getOptionalSetting(
        "OptimizedInsert",
        in_requestMap);

    if (null != val) {
      try {
        // Only 1 and 0 are accepted; any other integer, such as 2, keeps the default of true and
        // posts a warning instead of failing the connection.
        if (1 == val.getInt()) {
          m_settings.m_optimizedInsert = true;
        } else if (0 == val.getInt()){
          m_settings.m_optimizedInsert = false;
        } else {
          getWarningListener().postWarning(new Warning(
              WarningCode.GENERAL_WARNING,
              HiveCommonJDBC.HIVE_ERROR,
              HiveJDBCMessageKey.CONN_INVALID_OPTIMIZED_INSERT_ERROR.name()));
        }
      } catch (Exception e) {
        // if error when trying to get optimized insert prop, default to enabled
        m_settings.m_optimizedInsert = true;
        // A value that cannot be read as an integer is also a warning, not an error, so a bad
        // OptimizedInsert never blocks connecting.
        getWarningListener().postWarning(new Warning(
            WarningCode.GENERAL_WARNING,
            HiveCommonJDBC.HIVE_ERROR,
            HiveJDBCMessageKey.CONN_INVALID_OPTIMIZED_INSERT_ERROR.name()));
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see com.wellerix.hivecommon.core.HiveJDBCCommonConnection#setImplementationDefaultSettings()
   */
  @Override
  protected void setImplementationDefaultSettings(){
    // These platform defaults fill in what the shared base leaves open: server version parsing,
    // default user, delegation property key and the catalog name reported to clients.
    m_settings.m_platformVersionUtils         = new ImpalaJDBCServerVersionUtils();
    m_settings.m_platformDefaultUID           = "impala";
    m_settings.m_platformDelegationUIDPropertyKey = "impala.doas.user";
    m_settings.m_platformCatalog              = "Impala";
  }

  /**
   * Retrieves the connection's product info handle.
   */
  @Override
  protected ProductInfoHandler getProductInfoHandler() {
    // The license file name and product display name are fixed for this driver, and a new handler
    // is built on every call.
    return new ProductInfoHandler(
        "SimbaClouderaImpalaJDBCDriver.lic",
        "Simba Cloudera Impala JDBC Driver");
  }

  /*
   * Override to return a log with the Impala version name.
   */
  @Override
  public ILogger getConnectionLog() {
    // Create the connection log if it has not been created.
    if (null == m_log) {
      // Create the name for the connection log.
      String logName = "Impala_connection_" + Integer.toString(s_connectionID);
      // Create the new connection log.
      m_log = new DSILogger(logName);
      // Initialize locale to proper translation files.
      m_log.setLocale(getLocale());
    }

    // The log is created lazily on first use, so every later call returns the same instance named
    // after s_connectionID.
    return m_log;
  }


  /*
   * (non-Javadoc)
   * @see com.wellerix.hivecommon.core.HiveJDBCCommonConnection#setDriverSpecificSettings()
   */
  @Override
  protected void setDriverSpecificSettings() {
    // String columns report the maximum VARCHAR size for this driver.
    m_settings.m_stringColumnSize = HiveCommonJDBC.VARCHAR_MAX_COLUMN_SIZE;
  }

  /*
   * (non-Javadoc)
   * @see com.wellerix.hivecommon.core.HiveJDBCCommonConnection#updateConnectionSettings(com.wellerix.hivecommon.HiveJDBCSettings, com.wellerix.dsi.core.utilities.ConnSettingRequestMap, com.wellerix.dsi.core.utilities.ConnSettingResponseMap)
   */
  @Override
  public ConnSettingResponseMap updateConnectionSettings(
      HiveJDBCSettings    in_settings,
      ConnSettingRequestMap       in_requestMap,
      ConnSettingResponseMap  io_responseMap)
  {
    // No HTTP specific settings are checked here.
    // Impala driver defaults: auth mech=no-auth, transport=binary
    boolean authMechSpecified = false;
    // These two flags record whether the user chose the value, because the defaults filled in
    // below would otherwise look the same as explicit choices.
    boolean transportModeSpecified = false;

    // Each verify call records the key in io_responseMap so the caller can see which properties
    // apply; required keys must be present.
    verifyOptionalSetting("LowerCaseResultSetColumnName", in_requestMap, io_responseMap);

    // These properties are required
    verifyRequiredSetting("Host", in_requestMap, io_responseMap);
    verifyRequiredSetting("Port", in_requestMap, io_responseMap);
    verifyRequiredSetting("HiveServerType", in_requestMap, io_responseMap);

    // ****Impala default: transport=binary
    verifyOptionalSetting("transportMode", in_requestMap, io_responseMap);

    // optimized insert property-- optional setting
    verifyOptionalSetting("OptimizedInsert", in_requestMap, io_responseMap);


    // auth mech decision tree:
    if (null != in_settings.m_transportMode){
      // Only a transport mode given by the user counts as specified; otherwise BINARY is filled
      // in, and it may still change to SASL below.
      transportModeSpecified = true;
    } else {
      // Set default transport mode in this case
      in_settings.m_transportMode = TransportMode.BINARY;
    }

    // 1. check if auth mech is specified
    if (null != in_settings.m_authMech){
      // An explicit auth mech can still be overruled when it conflicts with an explicit transport
      // mode.
      authMechSpecified = true;
      if (transportModeSpecified){
        // if both transport mode and authmech are specified, check if these two are compatible
        if (!super.isAuthMechValid(in_settings)){
          // invalid combination
          in_settings.m_authMech = AuthMech.NOAUTH;
          // An incompatible pair falls back to NOAUTH and is treated as unspecified, so UID and
          // PWD become optional later rather than required.
          authMechSpecified = false;
        }
      } else {
        // if only authmech is specified, check if we can automatically resolve transport mode
        if (AuthMech.SASL_PLAIN_UID == in_settings.m_authMech
         || AuthMech.SASL_KERBEROS  == in_settings.m_authMech){
          // With SASL_PLAIN_UID or SASL_KERBEROS and no transport mode given, the BINARY default
          // set above is replaced by SASL.
          in_settings.m_transportMode = TransportMode.SASL;
        }
      }
    } else {
      // if authmech is not specified, set default auth mech and skip checking transport mode
      in_settings.m_authMech = AuthMech.NOAUTH;
    }

    // The SSL and credential checks below run only for HiveServer2; for any other server type only
    // the base keys are verified.
    if (HiveServerType.HiveServer2 == in_settings.m_hiveServerType){

      // Only HiveServer2 supports SSL
      if (AuthMech.NOAUTH_SSL == in_settings.m_authMech) {
        // NOAUTH_SSL keeps its auth mech and only turns on SSL.
        in_settings.m_enableSSL = true;
      }

      if (AuthMech.SASL_PLAIN_UIDPWD_SSL == in_settings.m_authMech) {
        // change the authmech to UIDPWD if SASL_PLAIN_UIDPWD_SSL
        in_settings.m_enableSSL = true;
        // SASL_PLAIN_UIDPWD_SSL is rewritten as UIDPWD with SSL enabled, so the UIDPWD check below
        // then applies to it.
        in_settings.m_authMech = AuthMech.UIDPWD;
      }

      if (AuthMech.UIDPWD == in_settings.m_authMech){
        // authMechSpecified is still true after that rewrite, so a user who asked for
        // SASL_PLAIN_UIDPWD_SSL must supply both UID and PWD.
        if (authMechSpecified) {
          // Require UID and PWD if authmech=UIDPWD is explicitly specified.
          verifyRequiredSetting("UID", in_requestMap, io_responseMap);
          verifyRequiredSetting("PWD", in_requestMap, io_responseMap);
        } else {
          // else, make them optional
          // they might be specified in API,
          // but they can also be gained via the Credentials API
          verifyOptionalSetting("UID", in_requestMap, io_responseMap);
          verifyOptionalSetting("PWD", in_requestMap, io_responseMap);
        }
      }

      if (AuthMech.SASL_PLAIN_UID == in_settings.m_authMech) {
        // UID is required only if the user asked for this mech explicitly; when it comes from a
        // default, UID stays optional.
        if (authMechSpecified) {
          // Require UID if authmech=SASL_PLAIN_UID explicitly specified
          verifyRequiredSetting("UID", in_requestMap, io_responseMap);
        } else {
          // else, make it optional
          // it might be specified in API or via Credentials API
          verifyOptionalSetting("UID", in_requestMap, io_responseMap);
        }
      }

      if (AuthMech.SASL_KERBEROS == in_settings.m_authMech) {
        // For Kerberos, optional:
        // Krb realm
        // Need required:
        // Krb host fqdn, krb service name
        verifyOptionalSetting("KrbRealm", in_requestMap, io_responseMap);
        // Kerberos cannot proceed without the host FQDN and service name, while the realm may be
        // omitted.
        verifyRequiredSetting("KrbHostFQDN", in_requestMap, io_responseMap);
        verifyRequiredSetting("KrbServiceName", in_requestMap, io_responseMap);
      }

      // SSL keys are checked only when SSL is on, whether it was set here from the auth mech or
      // already in the settings; all of them are optional.
      if (in_settings.m_enableSSL) {
        verifyOptionalSetting("SSLKeyStore", in_requestMap, io_responseMap);
        verifyOptionalSetting("SSLKeyStorePwd", in_requestMap, io_responseMap);
        verifyOptionalSetting("SSLTrustStore", in_requestMap, io_responseMap);
        verifyOptionalSetting("SSLTrustStorePwd", in_requestMap, io_responseMap);
        verifyOptionalSetting("AllowSelfSignedCerts", in_requestMap, io_responseMap);
        verifyOptionalSetting("CAIssuedCertNamesMismatch", in_requestMap, io_responseMap);
      }
    }
    // The same map passed in is filled and returned.
    return io_responseMap;
  }

  /*
   * Connection logs of this driver are named "Impala_connection_" and their id.
   */
  @Override
  protected String getConnectionLogFileName() {
    return "Impala_connection_";
  }

  /*
   * No SQL engine is part of this driver, so there is no scalar function metadata.
   */
  @Override
  public IScalarFnMetadataHandler getScalarFnMetadataHandler() {
    return null;
  }
}
