package com.wellerix.hivecommon.core;

import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.support.ILogger;
import com.wellerix.support.LogUtilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry, keyed by background thread id, through which a background fetcher finds
 * its execution context. Every access locks the map itself because HashMap is not thread-safe.
 */
public class BackgroundFetcherExecutionContextMap
{
	/**
	 * This mapping table maintains (Background Thread ID) -> (ExecutionContext)
	 * among all statements.
	 */
	private static Map<Long, HiveExecutionContext> s_backgroundThreadToContext =
		new HashMap<Long, HiveExecutionContext>(0xFFFF);

	/**
	 * The id must already be registered: the result is dereferenced to get a logger, so an unknown
	 * id throws NullPointerException instead of returning null.
	 */
	public static HiveExecutionContext getContext(Long backgroundID)
	{
		// Also needs a context whose m_statement is set, for the same reason.
		HiveExecutionContext toreturn = null;
		synchronized(s_backgroundThreadToContext)
		{
			toreturn = s_backgroundThreadToContext.get(backgroundID);

			ILogger jdbcLogger = toreturn.m_statement.getLog();

			LogUtilities.logDebug("Retrieving context from map, Foreground ID: " +
							  String.valueOf(toreturn.m_foregroundThreadID) +
							  ", Background ID: " +
							  String.valueOf(backgroundID),
							  jdbcLogger);
		}
		return toreturn;
	}

	/**
	 * The context's m_statement must be set before this call, since the logger is fetched from it
	 * before the lock is taken.
	 */
	public static void putContext(Long backgroundID, HiveExecutionContext hec)
	{
		// Getting the logger from the context here because there is no connection logger here.
		ILogger jdbcLogger = hec.m_statement.getLog();
		LogUtilities.logFunctionEntrance(jdbcLogger, hec);
		synchronized(s_backgroundThreadToContext)
		{
			// A second put with the same id replaces the earlier context.
			s_backgroundThreadToContext.put(backgroundID, hec);

			LogUtilities.logDebug("Adding context to map, Foreground ID: " +
								  String.valueOf(hec.m_foregroundThreadID) +
								  ", Background ID: " +
								  String.valueOf(backgroundID),
								  jdbcLogger);
		}

	}

	/**
	 * Removes whatever entry holds this id without checking which context it is and without
	 * logging.
	 */
	public static void removeContext(Long backgroundID)
	{
		synchronized(s_backgroundThreadToContext)
		{
			s_backgroundThreadToContext.remove(backgroundID);
		}
	}

	/**
	 * Removes the entry only if it still maps to this exact context, so a stale context cannot
	 * evict a newer one registered under a reused thread id.
	 */
	public static void removeContext(HiveExecutionContext hec)
	{
		// Getting the logger from the context here because there is no connection logger here.
		ILogger jdbcLogger = hec.m_statement.getLog();
		LogUtilities.logFunctionEntrance(jdbcLogger, hec);
		synchronized(s_backgroundThreadToContext)
		{
			// The id is read under the lock and boxed to match the map's Long keys.
			Long backgroundID = hec.m_backgroundThreadID;

			// Attempt to remove only if the provided ID is in the map with a context that equals the one provided
			HiveExecutionContext registeredContext = s_backgroundThreadToContext.get(backgroundID);
			if (null != registeredContext && registeredContext.equals(hec))
			{
				s_backgroundThreadToContext.remove(backgroundID);

				LogUtilities.logDebug("Removing context from map, Foreground ID: " +
									  String.valueOf(hec.m_foregroundThreadID) +
									  ", Background ID: " +
									  String.valueOf(backgroundID),
									  jdbcLogger);

			}
		}
	}
}
