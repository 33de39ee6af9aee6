package com.wellerix.hivecommon;

import org.ietf.jgss.GSSCredential;

/**
 * A helper class which maintains variables for the driver.
 */
public class HiveJDBCSettings
{

    /**
     * Connection related settings/syntax.
     */
    // The name of the host to send requests to.
    public String m_host;

    // The port to use for the connection.
    public int m_port;

    // The length of time in milliseconds that a connection is given before it is left without any response.
    public int m_timeout;

    // The number of rows that will be fetched in each request
    public int m_rowsFetchedPerBlock;

    //The default precision for string column
    public short m_stringColumnSize;

    /**
     * Interval for polling the server while a statement runs asynchronously; its default comes
     * from DEFAULT_ASYNC_EXEC_POLL_INTERVAL.
     */
    public int m_asyncExecPollInterval;

    /**
     * An enum designed to represent the values currently supported by the HiveServerType setting.
     */
    public HiveServerType m_hiveServerType;

    /**
     * An enum designed to represent the values currently supported by the AuthMech setting.
     */
    public AuthMech m_authMech;

    // The username and password when using authentication.
    public String m_username;
    /**
     * Held in plain text for the lifetime of the settings object.
     */
    public String m_password;

    // The Kerberos realm of the Hive server.
    public String m_krbRealm;

    // Whether to use SSL encryption to communicate with the Hive server.
    public boolean m_enableSSL;

    // The service name of the Hive server.
    public String m_krbServiceName;

    // The fully qualified domain name of the Hive Server host when using Kerberos authentication.
    public String m_krbHostFQDN;

    // The type of Kerberos credential to use.
    public KrbAuthType m_krbAuthType;

    // The path of the keystore file to use.
    public String m_sslKeyStore;

    // The password for the keystore file.
    public String m_sslKeyStorePwd;

    // The path of the truststore file to use when SSL Encryption is enabled.
    public String m_sslTrustStore;

    // The password for the truststore file to use when SSL Encryption is enabled.
    public String m_sslTrustStorePwd;

    // Whether to allow SSL connections where the Hive Server has a self-signed certificate.
    public boolean m_allowSelfSigned;

    // Whether to allow the CA certificate to be matched to a host name.
    public boolean m_certNamesMismatch;

    // Whether to run Native Query as opposed to translating
    public boolean  m_useNativeQuery;

    // Some fields that we map to DSI at connection
    public String m_connDBType;
    /**
     * Fields such as these are copied into DSI properties when the connection is set up.
     */
    public String        m_Schema;
    public String m_delegationUID;
    public String m_platformDefaultUID;
    public String m_platformDelegationUIDPropertyKey;
    public String m_dbmsName;


    // Platform catalog, the default one, we use when driver need to do something and we
    // don't know the remote execution context.
    public String m_platformCatalog;

    // Server specifics version-specific utils
    public IServerVersionUtils m_platformVersionUtils;

    // Server specifics version
    public IServerVersion m_serverVersion;

    /**
     * Raw server version text, kept next to the parsed m_serverVersion.
     */
    public String m_strServerVersion;     // Server version string

    /**
     * Scale used for decimal columns when the user gives none; the default is
     * DEFAULT_DECIMAL_SCALE, which is 10.
     */
    public short m_decimalColumnScale;

    //Supports connectivity option to switch catalog and schema
    public boolean  m_switchCataANDSchema;

    // Controls whether to send a "limit 0" query for prepared statement metadata
    public boolean  m_preparedStmtGetMetadataLimitZero;

    // The flag indicating if the driver should rely on ZooKeeper for locating the Hive server.
    public boolean m_dynamicServerDiscovery;

    // The information of ZooKeeper.
    public String[] m_zooKeeperServers;

    /**
     * Controls whether result set column names are lower-cased, keyed by
     * LowerCaseResultSetColumnName.
     */
    public HiveJDBCCasePreservingAlias m_lowercaseColumnNameAliase;

    /**
     * When true, filters on catalog functions are sent to the server rather than applied by the
     * driver.
     */
    public boolean m_pushdownCatalogFunctionFilters;

    /**
     * Transport between client and server; together with m_httpPath it picks the HTTP endpoint.
     */
    public TransportMode m_transportMode;

    /**
     * Partial URL of the HTTP endpoint, set through the httpPath key.
     */
    public String m_httpPath;

    // Whether to use the optimized insert
    public boolean m_optimizedInsert;

    /**
     * Whether to strip the catalog name.
     */
    public boolean m_stripCatalogName;

    /**
     * Flag is set to true, if driver connects to a server that supports
     * time-only values in Timestamp type.
     */
    public boolean m_supportTimeOnlyTimestamp;

    /**
     * Credential provided by the caller, looked up by its id in an object pool through the
     * userGSSCredentialID key.
     */
    public GSSCredential m_userGSSCredential;

    /**
     * Column indexes of the columns returned by "show tables" commands.
     */
    // column name: tabName
    public int m_tableNameColIndex;

    // column name: ispermanenttable
    public int m_isTemporaryColIndex;

    /**
     * An option to specify the time to wait for the background fetcher thread
     * to complete.
     */
    public long m_fetchEndWaitTime;

    /**
     * An option which allows to use the custom type coercion map.
     */
    public boolean m_useCustomCoercionMap;

    /**
     * An option to enable the client to rename the columns if the column names
     * are duplicated across the tables.
     */
    public boolean m_automaticColumnRename;

    /** A flag to enable the hive asynchronous execution test scenario.
     */
    public boolean m_hiveAsyncQueryTest;
    /**
     * When true, host names in the certificate's Subject Alternative Names are accepted as the
     * server host name.
     */
    public boolean m_hostNameInSAN;

    /**
     * Delegation token passed in the DelegationToken key.
     */
    public String m_delegationToken;
	/**
	 * When true, some connection steps are skipped to make connecting faster.
	 */
	public boolean m_fastConnect;


}
