package com.wellerix.hivecommon;

/**
 * These are branding preferences, they can be changed per branding needs.
 */
final public class BrandingPreferences 
{
	/** 
	 * Driver name.
	 */
	public final static String defaultDriverName = "ImpalaJDBC";
	
	/** 
	 * Vendor name.
	 */
	public final static String defaultVendorName = "Simba";
	/**
	 * The four parts of the driver version, most significant first: major, minor, hot-fix, then
	 * build number.
	 */
	public final static int defaultDriverMajorVersion = 2;
	public final static int defaultDriverMinorVersion = 5;
	public final static int defaultDriverHotFixVersion = 42;
	public final static int defaultDriverBuildNumber = 1062;
	
	/** 
	 * An alternative approach for catalog and schema support
	 * True - catalog is treated as a schema
	 * False - not treated as a schema
	 */
	public final static Boolean defaultCatalogSchemaSwitch = false;
	
	/**
	 * Default for the matching flag m_preparedStmtGetMetadataLimitZero in HiveJDBCSettings; true
	 * turns it on.
	 */
	public final static boolean defaultPreparedMetaLimitZero = true;
}
