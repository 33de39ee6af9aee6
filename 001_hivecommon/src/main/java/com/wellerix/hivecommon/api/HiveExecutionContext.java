package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.hivecommon.core.HiveJDBCStatement;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hive.service.cli.thrift.TExecuteStatementResp;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;

/**
 * Context information about the Hive execution.
 */
public class HiveExecutionContext 
{
    
    /**
     * The fetch results request.
     */
    public TFetchResultsReq m_fetchResultsReq = null;

    /**
     * The execute statement response from the server.
     */
    public TExecuteStatementResp m_executeResponse = null;

    /**
     * The column types.
     */
    public short[] m_columnTypes = null;

    /**
     * Does the operation have an open handle on the server.
     */
    public boolean m_hasOpenOperation = false;

    /**
     * Is the operation manually canceled.
     */
    public AtomicBoolean m_isManualCanceled = new AtomicBoolean(false);

    /**
     * Is the execution complete. 
     */
    public boolean m_isExecutionComplete = false;

    /**
     * Has the limit0 query parse failed.
     */
    public boolean m_isLimitZeroQueryParseFailed = false;
    
    /**
     * An error that may occur from the background thread.
     */
    public Throwable m_backgroundFetcherError = null;        
    
    /**
     * The end fetch semaphore.
     */
    public Semaphore m_fetchEndSemaphore = new Semaphore(0);
    
    /**
     * Foreground thread ID.
     */
    public long m_foregroundThreadID = -1;
    /**
     * Background thread ID.
     */
    public long m_backgroundThreadID = -1;
    
    /**
     * The time when the async execution was made
     */
    public long m_startTime = 0;
    /**
     * The timeout value configured.
     */
    public long m_timeoutVal = 0;
    
    /**
     * The query string.
     */
    public String m_query = null;

    /**
     * The stored column metadata.
     */
    public ArrayList<ColumnMetadata> m_sencolumns = null;

    /**
     * Stays null until setStatement is called, and while it is null isCanceled reports false.
     */
    private HiveJDBCStatement m_statement;

    /**
     * @return true if the operation has been canceled.
     */
    public boolean isCanceled()
    {
        // Cancellation is read from the statement only; m_isManualCanceled is not consulted here.
        if (null != m_statement) 
        {
            return m_statement.isCanceled();
        }
        
        return false;
    }
    
    /**
     * Replaces any earlier statement; passing null makes isCanceled report false again.
     */
    public void setStatement(HiveJDBCStatement statement)
    {
        m_statement = statement;
    }
}
