package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A client for one server session. It executes queries, fetches rows into RowsetBuffers and serves
 * catalog metadata. Instances come from an IHiveClientFactory.
 */
public interface IHiveClient 
{
	 /** 
     * Execute an update query.
     * @param query The query.
     * @throws ErrorException 
     */
	void executeUpdate(String query, IExecutorUtility executorUtil) throws ErrorException;
	
	/**
	 * Unlike executeUpdate, this returns a context for the operation. That context is the input to
	 * getResultSetMetadata, fetchRows, fetchNRows, cancelOperation and closeOperation.
	 */
	HiveExecutionContext executeStatement(String query, IExecutorUtility executorUtil) throws ErrorException;
	
    short getStringColumnSize();
    
    /**
     * Takes exact catalog, schema and table names, whereas getTables and getColumns take patterns
     * or filter maps.
     */
    HiveJDBCPlaceholderTable getTable(String catalog, String schema, String tableName) throws ErrorException;
    
    /**
     * @param executionContext
     * @throws ErrorException
     */
    ArrayList<ColumnMetadata> getResultSetMetadata(HiveExecutionContext executionContext) throws ErrorException;
    
    /**
     * @throws ErrorException
     */
    ArrayList<String> getCatalogs() throws ErrorException;

    /**
     * @throws ErrorException
     */
    ArrayList<String> getSchemas() throws ErrorException;

    /**
     * @param tableNamePattern
     * @throws ErrorException
     */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String tableNamePattern) throws ErrorException;

    /**
     * @param filterMap
     * @param tableTypes
     * @throws ErrorException
     */
    ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
            Map<MetadataSourceColumnTag, String> filterMap,
            ArrayList<String> tableTypes) throws ErrorException;

    /**
     * @param schemaPattern
     * @param tablePattern
     * @throws ErrorException
     */
    ArrayList<HiveCommonColumnMetadata> getColumns(String schemaPattern, String tablePattern) throws ErrorException;

    /**
     * @param filter
     * @param columnNamePattern
     * @throws Exception
     */
    ArrayList<HiveCommonColumnMetadata> getColumns(
            Map<MetadataSourceColumnTag, String> filter,
            ArrayList<String> columnNamePattern) throws Exception;
    
    /**
     * @param executionContext
     * @param rowsetBuffer
     * @throws ErrorException
     */
    void fetchRows(HiveExecutionContext executionContext, RowsetBuffer rowsetBuffer) throws ErrorException, OperationCanceledException;
    
    /**
     * @param executionContext
     * @param rowsetBuffer
     * @param maxRows
     * @throws ErrorException
     */
    void fetchNRows(HiveExecutionContext executionContext, RowsetBuffer rowsetBuffer, int maxRows) throws ErrorException, OperationCanceledException;
    
    /**
     * @param currentBufferContext
     * @throws ErrorException
     */
    void parseRow(CurrentBufferContext currentBufferContext) throws ErrorException;
    
    /**
     * @param columnNumber
     * @param currentRow
     * @param bytesSetting
     * @param binding
     * @param currentBufferContext
     * @throws ErrorException
     */
    boolean getData(int columnNumber, long currentRow, long bytesSetting, DataWrapper binding, CurrentBufferContext currentBufferContext) throws ErrorException;
    
    /**
     * Supplies buffers of the RowsetBuffer type that fetchRows, fetchNRows and checkFetchErrors
     * take.
     */
    RowsetBuffer makeRowsetBuffer();
    
    /**
     * @param edc
     */
    void cancelOperation(HiveExecutionContext edc);
    
    /**
     * @param edc
     * @throws ErrorException
     */
    void closeOperation(HiveExecutionContext edc) throws ErrorException;
    
    /**
     * @throws ErrorException
     */
    void disconnect() throws ErrorException;
    
    /**
     * @throws ErrorException
     */
    void closeSession() throws ErrorException;

    /**
     * @param triggeringBuffer
     * @throws ErrorException
     */
    void checkFetchErrors(RowsetBuffer triggeringBuffer) throws ErrorException;

    /**
     * Product name and version, in the form DatabaseMeatadataInfo holds them.
     */
    DatabaseMeatadataInfo getDatabaseMetadataInfo();

    /**
     * @param schema
     */
    public void setCurrentSchema(String schema);
    
    public boolean isSwitchRestrict();
    
    /**
     * Reads back the value given to setCurrentSchema.
     */
    public String getCurrentSchema();
    
    /**
     * The listener can be swapped after creation; createClient in the factory only sets the first
     * one.
     */
    public void setWarningListener(IWarningListener warningListener);
    
    public IWarningListener getWarningListener();

    public ILogger getLogger();
    
}
