/*
 * Contract for building an IHiveClient from connection settings, a logger and a warning listener,
 * with failures reported as ErrorException.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

/**
 * Creates Hive clients.
 */
public interface IHiveClientFactory 
{
	public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger, IWarningListener warningListener) throws ErrorException;

}
