package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hivecommon.core.HiveJDBCStatement;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;

/**
 * This data structure is shared by the child background fetcher and the main foreground thread
 * during the query execution. Sharing is done through BackgroundFetcherExecutionContextMap.
 */
public class HiveExecutionContext
{
	/**
	 * The request used for fetching the query results.
	 */
	public TFetchResultsReq m_fetchResultsReq = null;

	/**
	 * The response of the statement execution.
	 */
	public TExecuteStatementResp m_executeResponse = null;

	/**
	 * The column types returned by the execution of a query.
	 */
	public short[] m_columnTypes = null;

	/**
	 * A flag to indicate if a statement operation is still opened on the server side.
	 */
	public boolean m_hasOpenOperation = false;

	/**
	 * A flag to indicate if the execution was manually canceled.
	 */
	public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

	/**
	 * A flag to indicate that the "limit 0" query failed to parse.
	 */
	public boolean m_isLimitZeroQueryParseFailed = false;

	/**
	 * This Throwable is populated by the background fetcher thread. If exception is caught
	 * during background fetching the foreground thread will take the ownership
	 * of it.
	 */
	public Throwable m_backgroundFetcherError = null;

	/**
	 * Signals the end of fetching by the background fetcher.
	 */
	public Semaphore m_fetchEndSemaphore = new Semaphore(0);

	/**
	 * Foreground job thread id.
	 */
	public long m_foregroundThreadID = -1;

	/**
	 * Background fetcher thread id.
	 */
	public long m_backgroundThreadID = -1;

	/* Query start time.*/
	public long m_startTime = 0;

	/* Query Timeout value. */
	public long m_timeoutVal = 0;

	/* Query */
	public String m_query = null;

	/**
	 * Column metadata kept alongside the other per-query execution state.
	 */
	public ArrayList<ColumnMetadata> m_sencolumns = null;

	/**
	 * Set once the statement has finished executing, so the threads sharing this context can tell
	 * a finished run apart.
	 */
	public boolean m_isExecutionComplete = false;

	/* Current HiveJDBCStatement. */
	public HiveJDBCStatement m_statement;

	/*
	 * Get the cancel state
	 */
	public boolean isCanceled()
	{
		/* Without a statement, the context is not considered canceled. */
		if (null != m_statement)
		{
			// The cancel flag lives on the statement, so canceling the statement is seen by both
			// the foreground and the background thread.
			return m_statement.isCanceled();
		}

		return false;
	}

	/* Set the statement whose cancel state this context reports.
	 */
	public void setStatement(HiveJDBCStatement stmt)
	{
		// Until this is called, isCanceled reports false and the map's logging calls cannot reach
		// a logger.
		m_statement = stmt;
	}

}
