/*
 * Builds a Hive client by opening a transport from the connection settings, wrapping it in
 * Thrift's binary protocol and passing that protocol to a new ExtendedHS2Client.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

public class ExtendedHS2Factory extends HiveServer2ClientFactory 
{
	public IHiveClient createClient(HiveJDBCSettings settings, ILogger logger, IWarningListener warningListener) throws ErrorException
	{
	    // The listener's message source and locale go into transport creation, so a null listener
	    // fails here with NullPointerException.
	    TTransport transport = createTransport(settings, warningListener.getMessageSource(), warningListener.getLocale(), logger);
	    TBinaryProtocol protocol = new TBinaryProtocol(transport);
	    return new ExtendedHS2Client(settings, protocol, logger, warningListener);
	}
}
