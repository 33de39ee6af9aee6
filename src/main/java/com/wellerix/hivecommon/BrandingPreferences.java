package com.wellerix.hivecommon;

/**
 * Branding defaults for the Hive Common Driver, such as the driver name, version and vendor.
 */
public final class BrandingPreferences
{

	
	/**
	 * Default type of calling Get*Catalog functions. Boolean. If set to true, the
	 * driver swaps what is supposed to be returned as "catalog name" with "schema name".
	 */
	public static final Boolean     defaultCatalogSchemaSwitch    = false;

	
	/**
	 * The major driver version. Integer.
	 */
	public static final int   defaultDriverMajorVersion    = 2;

	/**
	 * The minor driver version. Integer.
	 */
	public static final int   defaultDriverMinorVersion    = 5;

	/**
	 * The hot fix driver version. Integer.
	 */
	public static final int   defaultDriverHotFixVersion    = 43;

	/**
	 * The driver build number. Integer.
	 */
	public static final int   defaultDriverBuildNumber    = 1063;


	/**
	 * The driver name. String.
	 */
	public static final String defaultDriverName          = "ImpalaJDBC";

	/**
	 * Controls whether to send a "limit 0" get columns query for the purpose of
	 * prepared statement metadata read.
	 * default value: true
	 */
	public static final boolean defaultPreparedMetaLimitZero = true;

	/**
	 * The vendor name. String.
	 */
	public static final String  defaultVendorName         = "Simba";

}
