package com.wellerix.hivecommon;

import org.ietf.jgss.GSSCredential;

/**
 * This class includes common JDBC settings for Hive driver.
 * 
 * This class is not thread-safe.
 * The caller is responsible for providing external synchronization if it is 
 * needed.
 */
public class HiveJDBCSettings 
{
    //
    // The primary settings that the user can specify in the connection URL.
    //
    // Connection settings:
    
    public String              m_host;
    /**
     * Fields are public and nothing here checks their ranges, so callers must validate values
     * before storing them.
     */
    public int                 m_port;
    public int                 m_timeout;
    public int                 m_rowsFetchedPerBlock;
    public short               m_stringColumnSize;
    public int                 m_asyncExecPollInterval;
    public HiveServerType      m_hiveServerType;

    // Authentication settings:
    public AuthMech            m_authMech;
    public String              m_username;
    /**
     * Passwords here and for the key and trust stores are held as plain Strings for as long as the
     * settings live.
     */
    public String              m_password;
    public String              m_krbRealm;
    public String              m_krbServiceName;
    public String              m_krbHostFQDN;
    public KrbAuthType         m_krbAuthType;
    public boolean             m_enableSSL;
    public String              m_sslKeyStore;
    public String              m_sslKeyStorePwd;
    public String              m_sslTrustStore;
    public String              m_sslTrustStorePwd;
    public boolean             m_allowSelfSigned;
    public boolean             m_certNamesMismatch;
    public boolean             m_useNativeQuery;
    
    //
    // Other settings that the user cannot alter.
    //
    
    // Connection info:
    public String              m_connDBType;
	public String              m_Schema;
	
    // SQL behavioral differences:
    public String              m_delegationUID;
    public String              m_platformDefaultUID;
    public String              m_platformDelegationUIDPropertyKey;
    public String              m_platformCatalog;

    // Server versions:
    public IServerVersionUtils  m_platformVersionUtils;
    /**
     * Produced by m_platformVersionUtils.parseServerVersion and passed back to its capability
     * queries, so it only has meaning alongside that instance.
     */
    public IServerVersion       m_serverVersion;

    //misc
    public short                m_decimalColumnScale;
    public boolean              m_switchCataANDSchema;
    public boolean              m_preparedStmtGetMetadataLimitZero;
    
    // For dynamic service discovery
    public boolean              m_dynamicServerDiscovery;
    public String[]             m_zooKeeperServers;
    
    // Preserve column name casing in alias name.
    public HiveJDBCCasePreservingAlias m_lowercaseColumnNameAliase;
    
    // To support syntax of showing catalog, schema, and table info.
    public boolean             m_pushdownCatalogFunctionFilters;
    
    // Thrift transport Mode
    public TransportMode       m_transportMode;
    // HTTP Path
	public String m_httpPath;
    
    // To improve insert performance 
    public boolean         m_optimizedInsert;
   
    // To strip catalog name
    public boolean         m_stripCatalogName; 

    /**
     * Whether time-only timestamp values are supported.
     */
    public boolean             m_supportTimeOnlyTimestamp;

    /**
     * A SSO credential.
     */
    public GSSCredential       m_userGSSCredential;
    
    /**
     * Placeholder for table name and isTemp fields position 
     */
    public int m_tableNameColIndex;
    /**
     * 0-based column positions, matching what IServerVersionUtils.getTableNameColIndex and
     * getIsTemporaryColIndex return for a server version.
     */
    public int m_isTemporaryColIndex;
    
    public long m_fetchEndWaitTime;
    
    /**
     * Whether a custom type coercion map is used.
     */
    public boolean m_useCustomCoercionMap;

    /**
     *  Whether duplicate column names are renamed automatically.
     */
    public boolean m_automaticColumnRename;

    /**
     * For testing async query.
     */
    public boolean m_hiveAsyncQueryTest;

    /**
     * Whether the host name is checked against the certificate's subject
     * alternative names.
     */
    public boolean m_hostNameInSAN;

    /**
     * Delegation token.
     */
    public String m_delegationToken;
}
