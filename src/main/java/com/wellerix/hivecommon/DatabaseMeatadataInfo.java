/*
 * Immutable pair of a database product name and version, each set once in the constructor and read
 * back unchanged through its getter; nulls are kept as given.
 */
package com.wellerix.hivecommon;

/**
 * Holds databaseProductName and databaseProductVersion.
 */
public class DatabaseMeatadataInfo 
{
	private final String dbmdProductName;
	private final String dbmdProductVersion;

	public DatabaseMeatadataInfo(String dbmdProductName, String dbmdProductVersion) 
	{
		this.dbmdProductName = dbmdProductName;
		this.dbmdProductVersion = dbmdProductVersion;
	}

	public String getDbmdProductName() 
	{
		return dbmdProductName;
	}
	
	public String getDbmdProductVersion()
	{
		return dbmdProductVersion;
	}
}
