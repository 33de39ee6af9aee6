package com.wellerix.hivecommon;

/**
 * A collection of internal constants.
 */
public class HiveCommonJDBC
{
	/**
	 * Default interval for polling asynchronous execution status. The unit is not fixed here; it
	 * is copied into the settings field of the same purpose.
	 */
	public static final int DEFAULT_ASYNC_EXEC_POLL_INTERVAL = 10;

	// The default schema name if caller does not specify the name of the SCHEMA clause
	public static final String HIVE_SCHEMA = "HiveSchema";

	// The default schema name if none is detected during the connection.
	public static final String HIVE_DEFAULT_SCHEMA = "default";

	/**
	 * Error component identifier; the driver passes it to its exception builder and to message
	 * registration so Hive messages resolve under this id.
	 */
	public static final int HIVE_ERROR = 101;

	// Maximum Varchar column size
	public static final short VARCHAR_MAX_COLUMN_SIZE = (short)0x7FFF;

	// The default length for STRING column type
	public static final short VARCHAR_DEFAULT_COLUMN_SIZE = (short)0xFF;

	// Supported Sasl type anonymous.
	public static final String SASL_ANONYMOUS = "anonymous";

	// Hive server type hive2 value.
	public static final String HIVE_SERVER2_TYPE_VALUE = "2";

	// Default value of the catalog/schema switch.
	public static final String CATALOG_SCHEMA_SWITCH_DEFAULT = "1";

	//AE error code for table not exist.
	public static final int AESTATEMENT_TABLE_NOT_FOUND_ERROR_CODE = 12010;

	//AE error code for column not exist.
	public static final int AESTATEMENT_COLUMN_NOT_FOUND_ERROR_CODE = 12000;

	//Default State for SQLException raise
	public static final String SQL_GENERAL_ERROR_STATE = "HY000";

	//Custom Keyword for Host
	public static final String FQDN_HOST_PLACEHOLDER = "_HOST";

	/* Index for TableName column returned by "show tables" command.
	 * Default index is 0. SPARK210 upgrades the index to 1.
	 */
	public static final int DEFAULT_TABLE_NAME_COL_INDEX = 0;

	/* Index for IsTemporary column returned by "show tables" command.
	 **/
	public static final int DEFAULT_ISTEMPORARY_COL_INDEX = 1;

	/**
	 * Column positions in "show tables" output when the server shifts columns by one, as SPARK210
	 * does; the table name moves from 0 to 1 and the temporary flag from 1 to 2.
	 */
	public static final int SPARK210_TABLE_NAME_COL_INDEX = 1;
	public static final int SPARK210_ISTEMPORARY_COL_INDEX = 2;

	/* Default value of the connection option "FetchEndWaitTime".
	 */
	public static final long DEFAULT_FETCH_END_WAIT_TIME = 5;

	/* Default decimal scale if not specified by the user.
	 */
	public static final short DEFAULT_DECIMAL_SCALE = (short)0xA;
}
