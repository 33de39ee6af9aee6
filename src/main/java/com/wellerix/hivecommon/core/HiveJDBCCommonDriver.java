package com.wellerix.hivecommon.core;

import com.wellerix.dsi.core.impl.DSILogger;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.hivecommon.BrandingPreferences;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.api.IHiveClientFactory;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.hivecommon.model.TypeCoercionMap;
import com.wellerix.hivecommon.querytranslation.IQueryGenerator;
import com.wellerix.hivecommon.querytranslation.IQueryTranslator;
import com.wellerix.jdbc.core.DSDriver;
import com.wellerix.sqlengine.SQLEngineGenericContext;
import com.wellerix.support.exceptions.ErrorException;
import com.wellerix.support.exceptions.ExceptionBuilder;
import com.wellerix.support.exceptions.ExceptionUtilities;

import java.text.MessageFormat;

/**
 * The main class of the Hive Common Driver which is responsible setting up the
 * connection to the data source. Each data source should have its client
 * factory registered with the driver so that the correct client can be
 * retrieved while connecting.
 */
public abstract class HiveJDBCCommonDriver extends DSDriver
{
	/**
	 * The name of the driver which uniquely identifies the component when
	 * overriding the driver settings.
	 */
	public static final String DRIVER_NAME = BrandingPreferences.defaultDriverName;

	/**
	 * The major version of the driver.
	 */
	public static final int DRIVER_MAJOR_VERSION = BrandingPreferences.defaultDriverMajorVersion;

	/**
	 * The minor version of the driver.
	 */
	public static final int DRIVER_MINOR_VERSION = BrandingPreferences.defaultDriverMinorVersion;

	/**
	 * The hot fix version of the driver.
	 */
	public static final int DRIVER_HOT_FIX_VERSION =
		BrandingPreferences.defaultDriverHotFixVersion;

	/**
	 * The build number of the driver.
	 */
	public static final int DRIVER_BUILD_NUMBER = BrandingPreferences.defaultDriverBuildNumber;

	/**
	 * Exception builder for Hive Driver
	 */
	public static ExceptionBuilder s_HiveMessages = new ExceptionBuilder(HiveCommonJDBC.HIVE_ERROR);

	/**
	 * Custom Type Coercion for Hive Driver
	 */
	public static TypeCoercionMap[] s_typeCoercionMapping = null;

	/**
	 * The name of the resource bundle used to localize the messages.
	 */
	public static final String RESOURCE_NAME = "messages";

	// The concrete sub-classes must implement this methods in order for the driver
	// to load the correct modules.
	public abstract IHiveClientFactory getClientFactory();
	/**
	 * Subclasses supply the translator and generator that fit their server dialect.
	 */
	public abstract IQueryTranslator getQueryTranslator();
	public abstract IQueryGenerator getQueryGenerator();

	// Members of driver
	private DSILogger m_log;
	/**
	 * Also passed to message registration, so messages are registered under this component.
	 */
	private String m_componentName;
	private String m_catalogName;

	/**
	 * Constructor
	 * 
	 * @param compName The name of the component.
	 * @param catalogName The name of the catalog.
	 * @param logName The name of the driver log.
	 */
	protected HiveJDBCCommonDriver(String compName, String catalogName, String logName)
		throws ErrorException
	{
		// Set the base properties.
		super(compName);

		// Set the component name used for registering messages sources.
		m_componentName = compName;

		// Set the catalog Name.
		m_catalogName = catalogName;

		// Create the driver logger.
		m_log = new DSILogger(logName);

		// Set default values for driver properties appropriate for Hive
		setDefaultProperties();

		// Register the additional messages.
		StringBuilder resourcePathBldr = new StringBuilder(ExceptionUtilities.getPackageName(this.getClass().getSuperclass()));
		// The bundle is looked up in the superclass's package, so a concrete driver shares the
		// base "messages" bundle. For example, a superclass in package a.b gives "a.b.messages".
		resourcePathBldr.append(".");
		resourcePathBldr.append(RESOURCE_NAME);
		// Message registration must follow super(), which provides m_msgSrc.
		m_msgSrc.registerMessages(resourcePathBldr.toString(), HiveCommonJDBC.HIVE_ERROR, m_componentName);

		// Register with the SQLEngine message source so that those messages can be
		// referenced from within the JDBC.
		m_msgSrc.setVendorName(BrandingPreferences.defaultVendorName);
		// Made the default for the SQL engine, so engine errors carry the same vendor and
		// messages.
		SQLEngineGenericContext.setDefaultMsgSource(m_msgSrc);

		// Set the custom type coercion map for Hive.
		setCustomTypeCoercion();
	}

	/**
	 * Catalog name given to the constructor.
	 */
	public String getCatalogName()
	{
		return m_catalogName;
	}

	/**
	 * Component name used when registering message sources.
	 */
	public String getComponentName()
	{
		return m_componentName;
	}

	/**
	 * Obtain the logger for the driver.
	 */
	@Override
	public DSILogger getDriverLog()
	{
		// Returns null once unload has run.
		return m_log;
	}

	/**
	 * Set a custom TypeCoercionMap for Hive.
	 */
	public void setCustomTypeCoercion()
	{
		// Clears the static mapping shared by every driver instance; subclasses override this to
		// install their own map. It is called from the constructor, so an override runs before the
		// subclass's own fields are set.
		s_typeCoercionMapping = null;
	}

	/**
	 * Perform final clean-up before the driver is unloaded.
	 */
	public void unload()
	{
		// Drops the logger; getDriverLog returns null after this.
		m_log = null;
	}

	/**
	 * Runs from the constructor, before messages are registered, so any failure is reported under
	 * one general driver error key.
	 */
	private void setDefaultProperties() throws ErrorException
	{
		// The numeric property ids and Variant type codes below belong to the DSI property bag.
		try
		{
			// Driver name.
			setProperty(3, new Variant(0, DRIVER_NAME));

			// Version numbers are zero-padded, so 2, 5, 43 and 1063 give "02.05.43.1063".
			String driverVersion =
				MessageFormat.format("{0,number,00}.{1,number,00}.{2,number,00}.{3,number,0000}",
									 DRIVER_MAJOR_VERSION, DRIVER_MINOR_VERSION,
									 DRIVER_HOT_FIX_VERSION, DRIVER_BUILD_NUMBER);

			// Driver version.
			setProperty(5, new Variant(0, driverVersion));

			// Further fixed driver properties given as a property id and a typed Variant value.
			setProperty(10, new Variant(6, 1));
			// The value is cast to short so the Variant gets a short value instead of an int.
			setProperty(1000, new Variant(5, (short) 1));
		}
		catch(Throwable e)
		{
			// The cause is dropped; only the message key reaches the caller.
			throw s_HiveMessages.createGeneralException(HiveJDBCMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
		}
	}
}
