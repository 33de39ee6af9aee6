package com.wellerix.hivecommon.api;

/**
 * Context information on the current buffer being parsed.
 */
public class CurrentBufferContext
{
    /**
     * The current row buffer.
     */
    public RowsetBuffer m_currentBuffer;
    
    /**
     * The current row in the buffer.
     */
    public int m_currentRowInBuffer;
    
    /**
     * The current column types.
     */
    public short[] m_columnTypes;

    /**
     * A flag indicating if there was a manual cancel of the current statement.
     */
    public boolean m_isCancelled;   

}
