package com.wellerix.hivecommon;

/**
 * Examine/construct server versions and evaluate their impact on driver
 * behaviors, if any.
 */
public interface IServerVersionUtils
{

    /**
     * Parses the version information returned by the server.
     * 
     * @param versionInfo -
     *            a string compared to known mappings between IServerVersion
     *            instances and the strings that a server might respond with.
     * @return the parsed server version
     */
    IServerVersion parseServerVersion( String versionInfo );
    
	/**
	 * Does this server support the binary data type? 
	 * 
	 * @param version - the server version
	 * @return true or false
	 */		
	boolean supportsTypeBinary(IServerVersion version);

	/**
	 * Does this server support the DECIMAL data type? 
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsTypeDecimal(IServerVersion version);
	
	/**
	 * Does this server support the VARCHAR data type? 
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsTypeVarchar(IServerVersion version);
	
	/**
	 * Does this server support the CHAR data type?
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsTypeChar(IServerVersion version);	
	
	/**
	 * Does this server support the TIMESTAMP data type? 
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsTypeTimestamp(IServerVersion version);
	
	/**
	 * Does this server support the DATE data type? 
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsTypeDate(IServerVersion version);	
	
	/**
	 * Does this server support the REAL data type? 
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportSTypeReal(IServerVersion version);
	
    /**
     * Does the server's HQL support the default outer join syntax?
     * 
     * @param version - the server version
     * @return true or false
     */
    boolean hqlSupportsDefaultOuterJoin(IServerVersion version);
	
    /**
     * Returns the column name to use as alias, depending on the server's
     * support for back-ticked aliases.
     * 
     * @param version - the server version (HiveServer1 or HiveServer2)
     * @param columnName - the name of the current column 
     * @return the alias to use
     */
    String supportsBackTickedAliases(IServerVersion version, String columnName);
	
    /**
     * Whether SmallInt data is returned as an I16 buffer.
     * 
     * @param version
     * @return true or false
     */
    boolean supportI16BufferForSmallInt(IServerVersion version);
    
    /**
     * Does the server support push down of catalog filters?
     * 
     * @param version
     * @return true or false
     */
    boolean supportPushdownCatalogFilter(IServerVersion version);
    
    /**
     * Does the server report a length for CHAR columns?
     * 
     * @param version
     * @return true or false
     */
    boolean supportsCharLength(IServerVersion version);
    
    /**
     * Does the server report a length for VARCHAR columns?
     *
     * @param version
     * @return true or false
     */
    boolean supportsVarcharLength(IServerVersion version);
    
    /**
     * Does the server report precision and scale for DECIMAL columns?
     * 
     * @param version
     * @return true or false
     */
    boolean supportsDecimalPrecisionAndScale(IServerVersion version);
    
    /**
     * Does the server support complex types in results?
     * 
     * @return true or false
     */
    boolean supportsComplexTypesInResults();
    
    /**
     * @param version
     * @return true if nested data types are supported.
     */
    boolean supportsNestedDataTypes(IServerVersion version);
    
    /**
     * @param version
     * @return true if union data type is supported.
     */
    boolean supportsUnionDataTypes(IServerVersion version);

    /**
     * @param version
     * @return true if DML statement are supported.
     */
    boolean supportsDMLstatement(IServerVersion version);
    
    /**
     * Whether the limit zero query should be disabled for simple queries.
     */
    boolean isDisableLimitZeroForSimpleQuery();
    
    /**
     * Whether the server returns invalid type metadata for null types.
     */
    boolean hasIssueWithNullTypeMetadata(IServerVersion version);
    
    /**
     * Whether the server returns invalid data for null types.
     * @param version
     */
    boolean hasIssueWithNullTypeData(IServerVersion version);
    
    /**
     * True if the server version implementation has APIs for
     * getting schemas.
     * @param version
     * @return true or false
     */
    boolean supportsGetSchemasAPI(IServerVersion version);

    /**
     * True if the server version implementation has APIs for
     * getting tables. 
     * @param version
     * @return true or false
     */
    boolean supportsGetTablesAPI(IServerVersion version);
    
    /**
     * True if the server version implementation expects the driver to add
     * a cast on columns for inserts.
     * @param version
     * @return true or false
     */
    boolean needsColumnTypeCastForInsert(IServerVersion version);

    /**
     * True if inserts need to be optimized for this server version.
     * @param version
     * @return true or false
     */
    boolean needsInsertOptimization(IServerVersion version);
    
    /**
     * Whether the case of aliases is preserved.
     * @param version
     * @return true or false
     */
    boolean preservesAliasCase(HiveJDBCSettings version);

    /**
     * Resolves the default authentication mechanism for this server.
     * @param settings
     *            Connection settings
     * @return The default authentication mechanism.
     */
    AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings);

    /**
     * Resolves the default transport mode for this server.
     * @return The default transport mode.
     */
    TransportMode resolveDefaultTransportMode();
    
	/**
	 * Does this server support the V3 Thrift protocol
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsV3Protocol(IServerVersion version);

	/**
	 * Does this server support the V6 Thrift protocol
	 * 
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsV6Protocol(IServerVersion version);

	/**
	 * Does this server support asynchronous operations.
	 *
	 * @param version - the server version
	 * @return true or false
	 */
	boolean supportsAsynchronousOperations(IServerVersion version);


	/**
	 * Does this server support the describe table command
	 * 
	 * @param version - the server version (HiveServer1 or HiveServer2)
	 * @return true or false
	 */		
	boolean supportsDescribeTable(IServerVersion version);

	/**
	 * Does the server support ssl, httpPath and TransportMode connection
	 * settings
	 */
	boolean supportsHttpTransportMode(IServerVersion version);

	/**
	 * Returns true if the driver uses transport mode or false.
	 */
	boolean usesTransportMode();

	/**
	 * @return the 0-base index of the TABLE_NAME column in the resultset 
	 * returned by server
	 * 
	 * @param version - the server version (HiveServer1 or HiveServer2)
	 */
	int getTableNameColIndex(IServerVersion version);

	/**
	 * Return the 0-base index of the IS_TEMPORARY column in resultset from server
	 * 
	 * @param version
	 * 			the server version (HiveServer1 or HiveServer2)
	 * @return the column index
	 */
	int getIsTemporaryColIndex(IServerVersion version);
	
	/**
	 * Does the server support query comment based hints.
	 * 
	 * @return true or false
	 */
	boolean supportsQueryCommentHints(IServerVersion version);
	
	/**
	 * Can the server support time-only timestamp values.
	 * 
	 * @param version
	 * @return true or false
	 */
    boolean supportsTimeOnlyTimestamp(IServerVersion version);

    /**
     * Can the server support date-only timestamp values.
     * @param version
     * @return true or false
     */
    boolean supportsDateOnlyTimestamp(IServerVersion version);
    
    /**
     * To support alias in scalar function.
     */
    boolean supportsAliasingInScalarFun(IServerVersion version);
    
    /**
     * To figure out Hive version does support the getColumns API or not.
     */
    boolean supportsGetColumnsAPI(IServerVersion version);
}
