package com.wellerix.hivecommon.core;

import com.wellerix.dsi.utilities.DSIPropertyKey;

/**
 * This class defines a set of connection property key constants for connection properties that
 * can be fetched from a DSIDriver object using its property bag.
 */
public class HiveJDBCPropertyKey extends DSIPropertyKey
{
	///// Hive Specific Connection Property Keys //////

	public final static String USERNAME = "UID";
	/**
	 * Generic key names; only the keys marked Required in this class are required.
	 */
	public final static String PASSWORD = "PWD";
	/**
	 * Language and mode settings passed through the property bag.
	 */
	public final static String LANGUAGE = "Language";
	/**
	 * Used as given by the property bag.
	 */
	public final static String MODE = "Mode";

	/**
	 * Specifies The DNS name or IP address of the Hive Server. (Required)
	 */
	public final static String HOST_KEY = "Host";

	/**
	 * Specifies the TCP port number that the driver uses to connect to the Hive
	 * Server. (Required)
	 */
	public final static String PORT_KEY = "Port";

	/**
	 * Specifies the schema of the Hive Server. (Required)
	 */
	public final static String SCHEMA_KEY = "ConnSchema";

	/**
	 * Special switch on length of datatype String. The user can modify this value
	 * in the DSN.
	 */
	public final static String DEFAULT_STRING_LENGTH_KEY = "DefaultStringColumnLength";

	/**
	 * Specifies which server type to connect to.
	 */
	public final static String HIVE_SERVER_TYPE_KEY = "HiveServerType";

	/**
	 * Specifies the authentication mechanism. (Required)
	 */
	public final static String AUTH_MECH_KEY = "AuthMech";

	/**
	 * Specifies the Kerberos realm of the Hive server host.
	 */
	public final static String KRB_REALM_KEY = "KrbRealm";

	/**
	 * Specifies the fully qualified domain name of the Hive host. (Required)
	 */
	public final static String KRB_HOST_FQDN_KEY = "KrbHostFQDN";

	/**
	 * Specifies the service name of the Hive server.
	 */
	public final static String KRB_SERVICE_NAME_KEY = "KrbServiceName";

	/**
	 * Method for authenticating the Kerberos credential.
	 */
	public final static String KRB_AUTH_TYPE_KEY = "krbAuthType";

	/**
	 * Enables/Disables SSL.
	 */
	public final static String SSL_ENABLE = "ssl";

	/**
	 * SSL keystore file.
	 */
	public final static String SSL_KEYSTORE_KEY = "SSLKeyStore";

	/**
	 * SSL keystore password.
	 */
	public final static String SSL_KEYSTORE_PWD_KEY = "SSLKeyStorePwd";

	/**
	 * SSL truststore file.
	 */
	public final static String SSL_TRUSTSTORE_KEY = "SSLTrustStore";

	/**
	 * SSL truststore password.
	 */
	public final static String SSL_TRUSTSTORE_PWD_KEY = "SSLTrustStorePwd";

	/**
	 * User-Id to delegate the connection.
	 */
	public final static String DELEGATION_UID_KEY = "DelegationUID";

	/**
	 * Allow CA issued certificate names to mismatch the host name.
	 */
	public final static String CA_ISSUED_CERT_NAMES_MISMATCH_KEY = "CAIssuedCertNamesMismatch";

	/**
	 * Allow self signed certificates.
	 */
	public final static String ALLOW_SELF_SIGNED_CERTS_KEY = "AllowSelfSignedCerts";

	/**
	 * Special switch to tell the driver whether to run native query as opposed to translate.
	 */
	public final static String USE_NATIVE_QUERY_KEY = "UseNativeQuery";

	/**
	 * Special switch to decide which database to connect.
	 */
	public final static String CONN_DB_TYPE_KEY = "DatabaseType";

	/**
	 * Socket Timeout
	 */
	public static final String SOCKET_TIMEOUT_KEY = "SocketTimeOut";

	/**
	 * The default Rows Fetched Per Block
	 */
	public static final String ROWS_FETCHED_PER_BLOCK_KEY = "RowsFetchedPerBlock";

	/**
	 * Special case: column scale of decimal
	 */
	public static final String DECIMAL_COLUMN_SCALE = "DecimalColumnScale";

	/**
	 * Switch to control catalog and schema connection.
	 */
	public static final String SWITCH_CATALOG_SCHEMA = "CatalogSchemaSwitch";

	/**
	 * Switch control whether or not to "limit 0" for prepared metadata get queries
	 */
	public static final String PREPARED_META_LIMIT_ZERO = "PreparedMetaLimitZero";

	/**
	 * The dynamic service discovery information for Hive Server:
	 * (1) The addresses and ports of ZooKeeper servers;
	 * (2) The namespace or znode under which the Hive Server
	 *		is registered to the ZooKeeper servers.
	 */
	public static final String ZOOKEEPER_INFO = "zk";

	/**
	 * A boolean flag used to convert result set column names to lower case.
	 */
	public static final String LOWERCASE_ALIASE_COLUMNNAME = "LowerCaseResultSetColumnName";

	/**
	 * A boolean flag used to control the pushing down of filters on catalog functions.
	 */
	public static final String PUSHDOWN_CATALOG_FUNCTION_FILTERS = "PushdownCatalogFunctionFilters";

	/**
	 * Specifies the transport in use between the client and server.
	 */
	public static final String TRANSPORT_MODE = "transportMode";

	/**
	 * Specifies  whether a Sasl connection should be established with the client.
	 */
	public static final String USE_SASL = "UseSasl";

	/**
	 * Specifies  the partial URL corresponding to the HTTP endpoint.
	 */
	public static final String HTTP_PATH = "httpPath";

	/**
	 * Allows all hostnames in SubjectAlternativeNames as valid hostnames of server
	 */
	public static final String ALLOW_ALL_HOSTNAMES = "AllowAllHostNames";

	/**
	 * Allows to use hive insert optimization
	 */
	public static final String OPTIMIZED_INSERT = "OptimizedInsert";

	/**
	 * Controls stripping of the catalog name.
	 */
	public static final String STRIP_CATALOG_NAME = "StripCatalogName";

	/**
	 * Allows driver to mark that it is connected to server with time-only datatype values in Timestamp datatype
	 */
	public static final String SUPPORTS_TIME_ONLY_TIMESTAMP = "SupportTimeOnlyTimestamp";

	/**
	 * Id of GSSCredential in object pool
	 */
	public static final String USER_GSSCREDENTIAL_ID = "userGSSCredentialID";

	/**
	 * User GSSCredential property key.
	 */
	public static final String USER_GSSCREDENTIAL_PROPERTY_KEY = "userGSSCredential";

	/**
	 * Interval for polling asynchronous execution status; it defaults to
	 * DEFAULT_ASYNC_EXEC_POLL_INTERVAL.
	 */
	public static final String ASYNC_EXEC_POLL_INTERVAL_KEY = "AsyncExecPollInterval";

	/**
	 * Column index of table Name column returned by "show tables" or "show views".
	 */
	public static final String SHOW_TABLES_TABLE_NAME_COL_IDX_KEY =
		"ShowTablesTableNameColIdx";

	/**
	 * Column index of "is temporary table" column returned by "show tables" or "show views".
	 **/
	public static final String SHOW_TABLES_IS_TEMP_TABLE_COL_IDX_KEY =
		"ShowTablesIsTempTableColIdx";

	/**
	 * An option to specify the time to wait for the background fetcher thread.
	 */
	public static final String FETCH_END_WAIT_TIME = "FetchEndWaitTime";

	/**
	 * An option which allows to use the custom type coercion map.
	 */
	public static final String CUSTOM_COERCE_TYPE_USAGE = "UseCustomTypeCoercionMap";

	/**
	 * Option to enable/disable automatic renaming of ambiguous column names.
	 */
	public static final String AUTOMATIC_COLUMN_RENAME = "AutomaticColumnRename";

	/** A flag to enable the hive asynchronous execution test scenario.
	 */
	public static final String HIVE_ASYNC_QUERY_TEST = "HiveAsyncQueryTest";

	/** A flag to set the Subject Alternative Names as Hostnames.
	*/
	public static final String SUBJECT_ALTERNATIVE_NAMES_HOSTNAMES = "SubjectAlternativeNamesHostNames";

	/**
	 * Token used for delegated authentication; it is stored in m_delegationToken.
	 */
	public static final String DELEGATION_TOKEN_KEY = "DelegationToken";

	/**
	 * Makes connection process go faster by skipping some connection procedures.
	 */
	public static final String FAST_CONNECTION = "FastConnection";
	
	
	/**
	 * Server version string; it is kept in m_strServerVersion.
	 */
	public static final String SERVER_VERSION = "ServerVersion";
}
