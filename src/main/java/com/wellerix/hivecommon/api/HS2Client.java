/*
 * Drives one HiveServer2 session over Thrift. The constructor opens the session and stores the
 * server's name and parsed version in the shared settings; each later method sends TCLIService
 * requests that carry the session handle, and a Thrift failure or a non-success status becomes an
 * ErrorException. executeStatement starts an operation and, for servers that support it, polls it
 * until it finishes. Rows then move through fetchRows or fetchNRows into a RowsetBuffer, parseRow
 * decodes the current row and getData converts one of its values. The catalog methods reuse that
 * fetch and parse path through fetchAll, which closes each operation, and closeSession ends the
 * session and then the transport.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.dataengine.utilities.DataWrapper;
import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.DatabaseMeatadataInfo;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.core.HiveJDBCCommonDriver;
import com.wellerix.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.hivecommon.exceptions.HiveJDBCMessageKey;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.LogUtilities;
import com.wellerix.support.Warning;
import com.wellerix.support.WarningCode;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hive.service.cli.thrift.TCLIService;
import org.apache.hive.service.cli.thrift.TCLIServiceConstants;
import org.apache.hive.service.cli.thrift.TCancelDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TCancelOperationReq;
import org.apache.hive.service.cli.thrift.TCloseOperationReq;
import org.apache.hive.service.cli.thrift.TCloseSessionReq;
import org.apache.hive.service.cli.thrift.TColumn;
import org.apache.hive.service.cli.thrift.TColumnDesc;
import org.apache.hive.service.cli.thrift.TColumnValue;
import org.apache.hive.service.cli.thrift.TExecuteStatementReq;
import org.apache.hive.service.cli.thrift.TFetchOrientation;
import org.apache.hive.service.cli.thrift.TFetchResultsReq;
import org.apache.hive.service.cli.thrift.TFetchResultsResp;
import org.apache.hive.service.cli.thrift.TGetCatalogsResp;
import org.apache.hive.service.cli.thrift.TGetCatalogsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsReq;
import org.apache.hive.service.cli.thrift.TGetColumnsResp;
import org.apache.hive.service.cli.thrift.TGetDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TGetDelegationTokenResp;
import org.apache.hive.service.cli.thrift.TGetInfoReq;
import org.apache.hive.service.cli.thrift.TGetInfoResp;
import org.apache.hive.service.cli.thrift.TGetInfoType;
import org.apache.hive.service.cli.thrift.TGetOperationStatusReq;
import org.apache.hive.service.cli.thrift.TGetOperationStatusResp;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataReq;
import org.apache.hive.service.cli.thrift.TGetResultSetMetadataResp;
import org.apache.hive.service.cli.thrift.TGetSchemasReq;
import org.apache.hive.service.cli.thrift.TGetSchemasResp;
import org.apache.hive.service.cli.thrift.TGetTablesReq;
import org.apache.hive.service.cli.thrift.TGetTablesResp;
import org.apache.hive.service.cli.thrift.TOpenSessionReq;
import org.apache.hive.service.cli.thrift.TOpenSessionResp;
import org.apache.hive.service.cli.thrift.TOperationHandle;
import org.apache.hive.service.cli.thrift.TPrimitiveTypeEntry;
import org.apache.hive.service.cli.thrift.TProtocolVersion;
import org.apache.hive.service.cli.thrift.TRenewDelegationTokenReq;
import org.apache.hive.service.cli.thrift.TSessionHandle;
import org.apache.hive.service.cli.thrift.TStatus;
import org.apache.hive.service.cli.thrift.TStatusCode;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * A client of one session of the HiveServer2 Thrift service (TCLIService). It opens the session
 * when it is created and reads the server's name and version into the settings.
 */
public class HS2Client implements IHiveClient {

  /**
   * A call to the server, whose Thrift failure becomes an ErrorException.
   */
  private interface ThriftCall<T> {
    /**
     * Lets each request be written as a lambda so that call can wrap its TException in one place.
     */
    T call() throws TException;
  }

  /**
   * Shared with the creator: openSession reads the user, password and schema from it and writes
   * the server name and version back into it.
   */
  protected final HiveJDBCSettings m_settings;

  protected final TCLIService.Client m_client;

  /**
   * Kept from the protocol so that disconnect can close the socket without going through the
   * Thrift client.
   */
  private final TTransport m_transport;

  private final ILogger m_logger;

  /**
   * Receives the warning that setCurrentSchema posts on failure; setWarningListener can replace
   * it.
   */
  private IWarningListener m_warningListener;

  /**
   * Null until openSession succeeds and again after closeSession; every request that needs a
   * session sends this handle.
   */
  private TSessionHandle m_sessionHandle;

  /**
   * Tracked locally, not asked of the server; it starts as the settings' schema and changes only
   * after a successful USE.
   */
  private String m_currentSchema;

  public HS2Client(HiveJDBCSettings in_settings, TProtocol in_protocol, ILogger in_logger,
      IWarningListener in_warningListener) throws ErrorException {
    m_settings = in_settings;
    m_client = new TCLIService.Client(in_protocol);
    m_transport = in_protocol.getTransport();
    m_logger = in_logger;
    m_warningListener = in_warningListener;
    try {
      // A failure here closes the transport before the original exception is rethrown, so a client
      // that was never constructed leaves no socket open.
      openSession();
    } catch (ErrorException e) {
      disconnect();
      throw e;
    }
  }

  /**
   * Opens the session as the settings' user, with the delegation UID and the schema, and reads
   * the server's name and version.
   */
  private void openSession() throws ErrorException {
    final TOpenSessionReq request =
        new TOpenSessionReq(TProtocolVersion.HIVE_CLI_SERVICE_PROTOCOL_V6);
    // The password goes into the session request as given.
    request.setUsername(m_settings.m_username);
    request.setPassword(m_settings.m_password);
    Map<String, String> configuration = new HashMap<String, String>();
    // The delegation UID is sent only when set, under the key the platform settings name.
    if (null != m_settings.m_delegationUID) {
      configuration.put(m_settings.m_platformDelegationUIDPropertyKey, m_settings.m_delegationUID);
    }
    // The use:database entry makes the settings' schema current at session start, which is why
    // m_currentSchema can be set from it without a USE.
    configuration.put("use:database", m_settings.m_Schema);
    request.setConfiguration(configuration);
    TOpenSessionResp response =
        call(HiveJDBCMessageKey.CONN_SESSION_ERR, () -> m_client.OpenSession(request));
    // The status is checked before the handle is read, since a failed open carries no usable
    // handle.
    checkStatus(response.getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
    // The handle must be stored before getInfo, because each getInfo request sends it.
    m_sessionHandle = response.getSessionHandle();
    m_currentSchema = m_settings.m_Schema;
    m_settings.m_dbmsName = getInfo(TGetInfoType.CLI_DBMS_NAME);
    m_settings.m_strServerVersion = getInfo(TGetInfoType.CLI_DBMS_VER);
    // The version is parsed once here; executeStatement later passes it back to decide whether to
    // run asynchronously.
    m_settings.m_serverVersion =
        m_settings.m_platformVersionUtils.parseServerVersion(m_settings.m_strServerVersion);
  }

  private String getInfo(TGetInfoType in_type) throws ErrorException {
    TGetInfoResp response = call(HiveJDBCMessageKey.CONN_SESSION_ERR,
        () -> m_client.GetInfo(new TGetInfoReq(m_sessionHandle, in_type)));
    checkStatus(response.getStatus(), HiveJDBCMessageKey.CONN_SESSION_ERR);
    // Only the string form of the info value is read, which holds the name and version text.
    return response.getInfoValue().getStringValue();
  }

  private <T> T call(HiveJDBCMessageKey in_key, ThriftCall<T> in_call) throws ErrorException {
    try {
      return in_call.call();
    } catch (TException e) {
      // The message key names the step that failed and the Thrift message becomes its parameter; a
      // null message becomes the text "null" through String.valueOf.
      ErrorException errorException = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          in_key.name(), String.valueOf(e.getMessage()));
      // The TException is kept as the cause, so its stack trace survives the wrapping.
      errorException.initCause(e);
      throw errorException;
    }
  }

  private <T> T call(ThriftCall<T> in_call) throws ErrorException {
    // Requests made after the session is open report failures under the server operation key.
    return call(HiveJDBCMessageKey.SERVER_OPERATION_ERR, in_call);
  }

  /**
   * Throws the server's error message when the status is not a success.
   */
  private static void checkStatus(TStatus in_status, HiveJDBCMessageKey in_key)
      throws ErrorException {
    // SUCCESS_WITH_INFO is treated as success; any other code, such as an error or an invalid
    // handle, throws with the server's message.
    if (TStatusCode.SUCCESS_STATUS != in_status.getStatusCode()
        && TStatusCode.SUCCESS_WITH_INFO_STATUS != in_status.getStatusCode()) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(in_key.name(),
          String.valueOf(in_status.getErrorMessage()));
    }
  }

  @Override
  public void executeUpdate(String query, IExecutorUtility executorUtil) throws ErrorException {
    // The result is discarded: the operation is closed as soon as the statement returns, and a
    // failure in executeStatement propagates before any close.
    closeOperation(executeStatement(query, executorUtil));
  }

  /**
   * Runs the statement; where the server supports asynchronous operations, it runs
   * asynchronously and its status is polled every AsyncExecPollInterval milliseconds until it
   * ends.
   */
  @Override
  public HiveExecutionContext executeStatement(String query, IExecutorUtility executorUtil)
      throws ErrorException {
    LogUtilities.logFunctionEntrance(m_logger, query);
    HiveExecutionContext context = new HiveExecutionContext();
    context.m_query = query;
    context.m_startTime = System.currentTimeMillis();
    final TExecuteStatementReq request = new TExecuteStatementReq(m_sessionHandle, query);
    // Asynchronous execution is asked for only when the platform reports that this server version
    // supports it.
    request.setRunAsync(m_settings.m_platformVersionUtils.supportsAsynchronousOperations(
        m_settings.m_serverVersion));
    context.m_executeResponse = call(() -> m_client.ExecuteStatement(request));
    checkStatus(context.m_executeResponse.getStatus(), HiveJDBCMessageKey.SERVER_OPERATION_ERR);
    // Set as soon as the server accepts the statement, so a later closeOperation actually sends a
    // close for it.
    context.m_hasOpenOperation = true;
    TOperationHandle operation = context.m_executeResponse.getOperationHandle();
    // A template request for all later fetches of this operation, with the settings' block size as
    // its default row count.
    context.m_fetchResultsReq = new TFetchResultsReq(operation, TFetchOrientation.FETCH_NEXT,
        m_settings.m_rowsFetchedPerBlock);
    // A synchronous run skips this loop entirely and returns right after the execute response.
    while (request.isRunAsync() && !context.m_isExecutionComplete) {
      TGetOperationStatusResp status =
          call(() -> m_client.GetOperationStatus(new TGetOperationStatusReq(operation)));
      checkStatus(status.getStatus(), HiveJDBCMessageKey.SERVER_OPERATION_ERR);
      switch (status.getOperationState()) {
        case FINISHED_STATE:
          context.m_isExecutionComplete = true;
          break;
        case INITIALIZED_STATE:
        case PENDING_STATE:
        case RUNNING_STATE:
          try {
            // Sleeps between polls; with an interval of 100 the server is asked about ten times a
            // second while the operation is pending or running.
            Thread.sleep(m_settings.m_asyncExecPollInterval);
          } catch (InterruptedException e) {
            // On interrupt the server operation is canceled and the thread's interrupt flag is
            // restored before the cancel exception is thrown.
            cancelOperation(context);
            Thread.currentThread().interrupt();
            throw new OperationCanceledException(HiveCommonJDBC.HIVE_ERROR,
                HiveJDBCMessageKey.OPERATION_CANCELED.name(), null);
          }
          break;
        default:
          // Any other state, such as error, canceled or closed, closes the operation and throws
          // with the server's message, or with the state's name when there is none.
          closeOperation(context);
          throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
              HiveJDBCMessageKey.SERVER_OPERATION_ERR.name(),
              null != status.getErrorMessage()
                  ? status.getErrorMessage() : status.getOperationState().name());
      }
    }
    return context;
  }

  @Override
  public short getStringColumnSize() {
    return m_settings.m_stringColumnSize;
  }

  /**
   * The table with exactly these names, with its columns; a table that does not exist is an
   * error.
   */
  @Override
  public HiveJDBCPlaceholderTable getTable(String catalog, String schema, String tableName)
      throws ErrorException {
    // Both schema and tableName are compared with equals below, so both must be non-null.
    ArrayList<HiveCommonColumnMetadata> columns = new ArrayList<HiveCommonColumnMetadata>();
    // The names are patterns to the server, so only exact matches are kept.
    for (HiveCommonColumnMetadata column : getColumns(catalog, schema, tableName, null)) {
      if (schema.equals(column.getSchemaName()) && tableName.equals(column.getTableName())) {
        columns.add(column);
      }
    }
    // No exact match at all means the table is reported as missing with its three names, even when
    // pattern matches were found.
    if (columns.isEmpty()) {
      throw HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
          HiveJDBCMessageKey.TABLE_NOT_FOUND_ERR.name(),
          new String[] { catalog, schema, tableName });
    }
    return new HiveJDBCPlaceholderTable(catalog, schema, tableName, columns);
  }

  /**
   * One ColumnMetadata per result column; the columns' SQL types go into the context.
   */
  @Override
  public ArrayList<ColumnMetadata> getResultSetMetadata(HiveExecutionContext executionContext)
      throws ErrorException {
    // The operation handle comes from the context's fetch template, so executeStatement must have
    // filled the context first.
    TGetResultSetMetadataResp response = call(() -> m_client.GetResultSetMetadata(
        new TGetResultSetMetadataReq(executionContext.m_fetchResultsReq.getOperationHandle())));
    checkStatus(response.getStatus(), HiveJDBCMessageKey.SERVER_OPERATION_ERR);
    ArrayList<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();
    List<TColumnDesc> descriptions = response.getSchema().getColumns();
    // The type array has one entry per column, in the same order as the returned list.
    executionContext.m_columnTypes = new short[descriptions.size()];
    for (TColumnDesc description : descriptions) {
      // Only the first type entry of each column is read, as its primitive entry.
      ColumnMetadata column = getColumnMetadata(description.getColumnName(),
          description.getTypeDesc().getTypes().get(0).getPrimitiveEntry());
      // columns.size() is the index before the add, so the third description fills
      // m_columnTypes[2].
      executionContext.m_columnTypes[columns.size()] = (short) column.getType();
      columns.add(column);
    }
    // The context keeps the same list that is returned to the caller.
    executionContext.m_sencolumns = columns;
    return columns;
  }

  /**
   * The SQL type and size of a server type; strings take the settings' string column size.
   */
  private ColumnMetadata getColumnMetadata(String in_name, TPrimitiveTypeEntry in_entry) {
    int type;
    int size;
    switch (in_entry.getType()) {
      // Sizes are display widths: the digits of the largest value for numeric types, and 29
      // characters for a timestamp with nanoseconds (19 for the date and time plus a dot and 9
      // digits).
      case BOOLEAN_TYPE: type = Types.BOOLEAN; size = 1; break;
      case TINYINT_TYPE: type = Types.TINYINT; size = 3; break;
      case SMALLINT_TYPE: type = Types.SMALLINT; size = 5; break;
      case INT_TYPE: type = Types.INTEGER; size = 10; break;
      case BIGINT_TYPE: type = Types.BIGINT; size = 19; break;
      case FLOAT_TYPE: type = Types.REAL; size = 7; break;
      case DOUBLE_TYPE: type = Types.DOUBLE; size = 15; break;
      case TIMESTAMP_TYPE: type = Types.TIMESTAMP; size = 29; break;
      case DATE_TYPE: type = Types.DATE; size = 10; break;
      case NULL_TYPE: type = Types.NULL; size = 0; break;
      // DECIMAL takes its precision qualifier as its size; DECIMAL(10,2) gives 10, and no
      // qualifier gives 38.
      case DECIMAL_TYPE:
        type = Types.DECIMAL;
        size = getQualifier(in_entry, TCLIServiceConstants.PRECISION, 38);
        break;
      case CHAR_TYPE:
        type = Types.CHAR;
        size = getQualifier(in_entry, TCLIServiceConstants.CHARACTER_MAXIMUM_LENGTH, 255);
        break;
      // VARCHAR uses its declared maximum length when the server sends one, otherwise the
      // settings' string column size.
      case VARCHAR_TYPE:
        type = Types.VARCHAR;
        size = getQualifier(in_entry, TCLIServiceConstants.CHARACTER_MAXIMUM_LENGTH,
            m_settings.m_stringColumnSize);
        break;
      // Every other server type, including STRING, becomes VARCHAR with the settings' string
      // column size.
      default:
        type = Types.VARCHAR;
        size = m_settings.m_stringColumnSize;
    }
    // The type name comes from the Thrift constants table, and the column is marked nullable
    // whatever the server says.
    return new ColumnMetadata(in_name, type,
        TCLIServiceConstants.TYPE_NAMES.get(in_entry.getType()), size, true);
  }

  private static int getQualifier(TPrimitiveTypeEntry in_entry, String in_name, int in_default) {
    // The default applies both when the entry has no qualifiers at all and when it lacks this
    // particular one.
    if (null == in_entry.getTypeQualifiers()
        || !in_entry.getTypeQualifiers().getQualifiers().containsKey(in_name)) {
      return in_default;
    }
    return in_entry.getTypeQualifiers().getQualifiers().get(in_name).getI32Value();
  }

  @Override
  public ArrayList<String> getCatalogs() throws ErrorException {
    TGetCatalogsResp response = call(() -> m_client.GetCatalogs(
        new TGetCatalogsReq(m_sessionHandle)));
    ArrayList<String> catalogs = new ArrayList<String>();
    for (List<Object> row : fetchAll(response.getStatus(), response.getOperationHandle())) {
      // Each catalog is the first column of its row; fetchAll has already closed the operation.
      catalogs.add((String) row.get(0));
    }
    return catalogs;
  }

  @Override
  public ArrayList<String> getSchemas() throws ErrorException {
    TGetSchemasResp response = call(() -> m_client.GetSchemas(
        new TGetSchemasReq(m_sessionHandle)));
    ArrayList<String> schemas = new ArrayList<String>();
    for (List<Object> row : fetchAll(response.getStatus(), response.getOperationHandle())) {
      // Each schema name is read from the first column of its row.
      schemas.add((String) row.get(0));
    }
    return schemas;
  }

  /**
   * The tables of the current schema whose names match the pattern.
   */
  @Override
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(String tableNamePattern)
      throws ErrorException {
    Map<MetadataSourceColumnTag, String> filterMap =
        new HashMap<MetadataSourceColumnTag, String>();
    // No catalog filter is set here, so only the schema and name pattern limit the result.
    filterMap.put(MetadataSourceColumnTag.SCHEMA_NAME, m_currentSchema);
    filterMap.put(MetadataSourceColumnTag.TABLE_NAME, tableNamePattern);
    return getTables(filterMap, null);
  }

  @Override
  public ArrayList<HiveCommonTablesMetadataSourceRow> getTables(
      Map<MetadataSourceColumnTag, String> filterMap, ArrayList<String> tableTypes)
      throws ErrorException {
    final TGetTablesReq request = new TGetTablesReq(m_sessionHandle);
    request.setCatalogName(filterMap.get(MetadataSourceColumnTag.CATALOG_NAME));
    request.setSchemaName(filterMap.get(MetadataSourceColumnTag.SCHEMA_NAME));
    request.setTableName(filterMap.get(MetadataSourceColumnTag.TABLE_NAME));
    // A null list of table types is passed to the server unchanged.
    request.setTableTypes(tableTypes);
    TGetTablesResp response = call(() -> m_client.GetTables(request));
    ArrayList<HiveCommonTablesMetadataSourceRow> tables =
        new ArrayList<HiveCommonTablesMetadataSourceRow>();
    for (List<Object> row : fetchAll(response.getStatus(), response.getOperationHandle())) {
      // The first five columns of each row are passed to the row constructor in the server's
      // column order.
      tables.add(new HiveCommonTablesMetadataSourceRow((String) row.get(0), (String) row.get(1),
          (String) row.get(2), (String) row.get(3), (String) row.get(4)));
    }
    return tables;
  }

  @Override
  public ArrayList<HiveCommonColumnMetadata> getColumns(String schemaPattern,
      String tablePattern) throws ErrorException {
    // A null catalog and a null column name mean the only filters are the schema and table
    // patterns.
    return getColumns(null, schemaPattern, tablePattern, null);
  }

  /**
   * The columns that match the filters and any of the column name patterns (all columns when
   * there is none).
   */
  @Override
  public ArrayList<HiveCommonColumnMetadata> getColumns(
      Map<MetadataSourceColumnTag, String> filter, ArrayList<String> columnNamePattern)
      throws Exception {
    ArrayList<HiveCommonColumnMetadata> columns = new ArrayList<HiveCommonColumnMetadata>();
    // A null or empty pattern list still makes one request, with a null column name, so every
    // column of the matching tables is returned.
    for (String pattern : (null == columnNamePattern || columnNamePattern.isEmpty())
        ? Collections.singletonList((String) null) : columnNamePattern) {
      // Each pattern is a separate server request and the results are appended without
      // deduplication, so overlapping patterns such as a% and ab% return column abc twice.
      columns.addAll(getColumns(filter.get(MetadataSourceColumnTag.CATALOG_NAME),
          filter.get(MetadataSourceColumnTag.SCHEMA_NAME),
          filter.get(MetadataSourceColumnTag.TABLE_NAME), pattern));
    }
    return columns;
  }

  private ArrayList<HiveCommonColumnMetadata> getColumns(String in_catalog, String in_schema,
      String in_table, String in_column) throws ErrorException {
    final TGetColumnsReq request = new TGetColumnsReq(m_sessionHandle);
    request.setCatalogName(in_catalog);
    request.setSchemaName(in_schema);
    request.setTableName(in_table);
    request.setColumnName(in_column);
    TGetColumnsResp response = call(() -> m_client.GetColumns(request));
    ArrayList<HiveCommonColumnMetadata> columns = new ArrayList<HiveCommonColumnMetadata>();
    // The rows hold the JDBC getColumns columns: DATA_TYPE at 4, NULLABLE at 10 and
    // ORDINAL_POSITION at 16.
    for (List<Object> row : fetchAll(response.getStatus(), response.getOperationHandle())) {
      // Any nonzero NULLABLE counts as nullable, so an unknown nullability (2) is reported as
      // nullable too.
      columns.add(new HiveCommonColumnMetadata((String) row.get(0), (String) row.get(1),
          (String) row.get(2), (String) row.get(3), getInt(row.get(4)), (String) row.get(5),
          getInt(row.get(6)), getInt(row.get(16)), 0 != getInt(row.get(10))));
    }
    return columns;
  }

  private static int getInt(Object in_value) {
    // A missing numeric value reads as 0, so a column with no reported size gets size 0.
    return (null == in_value) ? 0 : ((Number) in_value).intValue();
  }

  /**
   * All the rows of a catalog operation, after which the operation is closed.
   */
  private List<List<Object>> fetchAll(TStatus in_status, TOperationHandle in_operation)
      throws ErrorException {
    // A failed catalog request throws here, before a context exists that would try to close its
    // operation.
    checkStatus(in_status, HiveJDBCMessageKey.SERVER_OPERATION_ERR);
    HiveExecutionContext context = new HiveExecutionContext();
    // Marked open so that the finally block below sends a close for the server's operation.
    context.m_hasOpenOperation = true;
    context.m_fetchResultsReq = new TFetchResultsReq(in_operation, TFetchOrientation.FETCH_NEXT,
        m_settings.m_rowsFetchedPerBlock);
    CurrentBufferContext current = new CurrentBufferContext();
    current.m_currentBuffer = makeRowsetBuffer();
    List<List<Object>> rows = new ArrayList<List<Object>>();
    try {
      do {
        // Each fetch refills the same buffer; the rows already collected stay valid because
        // parseRow builds a new list for every row.
        fetchRows(context, current.m_currentBuffer);
        for (current.m_currentRowInBuffer = 0;
            current.m_currentRowInBuffer < current.m_currentBuffer.m_rowCount;
            ++current.m_currentRowInBuffer) {
          parseRow(current);
          rows.add(current.m_currentBuffer.m_currentRow);
        }
      } while (current.m_currentBuffer.m_hasMoreRows);
    } finally {
      // The operation is closed even when a fetch or a parse throws.
      closeOperation(context);
    }
    return rows;
  }

  @Override
  public void fetchRows(HiveExecutionContext executionContext, RowsetBuffer rowsetBuffer)
      throws ErrorException, OperationCanceledException {
    // A plain fetch asks for the settings' block size.
    fetchNRows(executionContext, rowsetBuffer, m_settings.m_rowsFetchedPerBlock);
  }

  /**
   * Fetches at most maxRows of the next rows into the buffer. A context whose statement is
   * canceled cancels its operation on the server and stops with OperationCanceledException.
   */
  @Override
  public void fetchNRows(HiveExecutionContext executionContext, RowsetBuffer rowsetBuffer,
      int maxRows) throws ErrorException, OperationCanceledException {
    // A previous fetch's error is cleared, so it cannot be thrown again on this call.
    rowsetBuffer.m_fetchError = null;
    if (executionContext.isCanceled()) {
      // A canceled context also cancels the operation on the server; the error is stored and then
      // thrown by checkFetchErrors at the end.
      cancelOperation(executionContext);
      rowsetBuffer.m_fetchError = new OperationCanceledException(HiveCommonJDBC.HIVE_ERROR,
          HiveJDBCMessageKey.OPERATION_CANCELED.name(), null);
    } else {
      // The template is copied so that maxRows changes this one request and leaves the context's
      // block size untouched.
      final TFetchResultsReq request = new TFetchResultsReq(executionContext.m_fetchResultsReq);
      request.setMaxRows(maxRows);
      try {
        TFetchResultsResp response = call(() -> m_client.FetchResults(request));
        checkStatus(response.getStatus(), HiveJDBCMessageKey.SERVER_OPERATION_ERR);
        rowsetBuffer.m_rowSet = response.getResults();
        // Column-based sets are counted by the values of their first column, row-based sets by
        // their number of rows.
        rowsetBuffer.m_rowCount = (0 < rowsetBuffer.m_rowSet.getColumnsSize())
            ? getValues(rowsetBuffer.m_rowSet.getColumns().get(0)).size()
            : rowsetBuffer.m_rowSet.getRowsSize();
        // An empty batch ends the fetching even when the server reports more rows, so fetch loops
        // cannot spin forever.
        rowsetBuffer.m_hasMoreRows = response.isHasMoreRows() && 0 < rowsetBuffer.m_rowCount;
        // The previous row is dropped; parseRow must run before getData can read this batch.
        rowsetBuffer.m_currentRow = null;
      } catch (ErrorException e) {
        // The error is stored in the buffer rather than thrown here, so both failure paths leave
        // through checkFetchErrors.
        rowsetBuffer.m_fetchError = e;
      }
    }
    checkFetchErrors(rowsetBuffer);
  }

  /**
   * The values of a column of a column-based row set (field 1 of each typed column).
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static List<?> getValues(TColumn in_column) {
    // The TColumn union holds one typed column for the column's data type, such as a string or i32
    // column.
    TBase typed = (TBase) in_column.getFieldValue();
    return (List<?>) typed.getFieldValue(typed.fieldForId(1));
  }

  /**
   * Decodes the current row of the buffer, from the row set's columns (protocol V6 and later) or
   * its rows (before), SQL NULL as null.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public void parseRow(CurrentBufferContext currentBufferContext) throws ErrorException {
    RowsetBuffer buffer = currentBufferContext.m_currentBuffer;
    int row = currentBufferContext.m_currentRowInBuffer;
    List<Object> values = new ArrayList<Object>();
    if (0 < buffer.m_rowSet.getColumnsSize()) {
      for (TColumn column : buffer.m_rowSet.getColumns()) {
        TBase typed = (TBase) column.getFieldValue();
        // Field 2 of each typed column is its bitmap of nulls, lowest bit first.
        byte[] nulls = (byte[]) typed.getFieldValue(typed.fieldForId(2));
        // Row 10 reads byte 10/8 = 1 and bit 10%8 = 2, which is mask 4; a bitmap too short to
        // cover the row means the value is not null.
        boolean isNull = null != nulls && row / 8 < nulls.length
            && 0 != (nulls[row / 8] & (1 << (row % 8)));
        // Null values still take their slot, so list positions match the column numbers.
        values.add(isNull ? null : getValues(column).get(row));
      }
    } else {
      for (TColumnValue value : buffer.m_rowSet.getRows().get(row).getColVals()) {
        TBase typed = (TBase) value.getFieldValue();
        // Each TColumnValue union holds a typed value whose field 1 is the value itself; when that
        // field is not set, the value is SQL NULL.
        TFieldIdEnum field = typed.fieldForId(1);
        values.add(typed.isSet(field) ? typed.getFieldValue(field) : null);
      }
    }
    // The new list replaces the buffer's current row, which getData then reads.
    buffer.m_currentRow = values;
  }

  /**
   * Gives the value of the column (from 0) of the row that parseRow decoded, in its column's SQL
   * type, SQL NULL as null. The whole value is given at once, so there is never more of it to
   * get: returns false.
   */
  @Override
  public boolean getData(int columnNumber, long currentRow, long bytesSetting,
      DataWrapper binding, CurrentBufferContext currentBufferContext) throws ErrorException {
    // The value comes from the row that parseRow decoded, and its type from the context's array
    // filled by getResultSetMetadata.
    Object value = currentBufferContext.m_currentBuffer.m_currentRow.get(columnNumber);
    int type = currentBufferContext.m_columnTypes[columnNumber];
    if (null != value) {
      switch (type) {
        case Types.REAL:
          // REAL values arrive as a Number and are narrowed to float.
          value = ((Number) value).floatValue();
          break;
        case Types.DECIMAL:
          // DECIMAL values are rebuilt from their text, which keeps their exact digits.
          value = new BigDecimal(value.toString());
          break;
        case Types.TIMESTAMP:
          // Timestamp.valueOf accepts only text in the form yyyy-mm-dd hh:mm:ss[.f...], and any
          // other text throws IllegalArgumentException.
          value = Timestamp.valueOf(value.toString());
          break;
        case Types.DATE:
          // Date.valueOf likewise requires yyyy-[m]m-[d]d text.
          value = Date.valueOf(value.toString());
          break;
        default:
      }
    }
    // SQL NULL is passed on as a null value with the column's type still set.
    binding.setData(type, value);
    return false;
  }

  @Override
  public RowsetBuffer makeRowsetBuffer() {
    return new RowsetBuffer();
  }

  @Override
  public void cancelOperation(HiveExecutionContext edc) {
    // The flag is set before the server request, so the cancel is recorded even when that request
    // fails.
    edc.m_isManualCanceled.set(true);
    try {
      call(() -> m_client.CancelOperation(
          new TCancelOperationReq(edc.m_fetchResultsReq.getOperationHandle())));
    } catch (ErrorException e) {
      // A failed server cancel is only logged at debug level and never reaches the caller.
      LogUtilities.logDebug(e.getMessage(), m_logger);
    }
  }

  @Override
  public void closeOperation(HiveExecutionContext edc) throws ErrorException {
    if (edc.m_hasOpenOperation) {
      // The flag is cleared before the request, so a second close, or a retry after a failed
      // close, sends nothing.
      edc.m_hasOpenOperation = false;
      checkStatus(call(() -> m_client.CloseOperation(
          new TCloseOperationReq(edc.m_fetchResultsReq.getOperationHandle()))).getStatus(),
          HiveJDBCMessageKey.SERVER_OPERATION_ERR);
    }
  }

  /**
   * Closes the transport to the server.
   */
  @Override
  public void disconnect() {
    // Closing only an open transport lets disconnect run any number of times, including after a
    // failed open.
    if (m_transport.isOpen()) {
      m_transport.close();
    }
  }

  /**
   * Closes the session, then the transport.
   */
  @Override
  public void closeSession() throws ErrorException {
    try {
      // With no handle, either never opened or already closed, no close request is sent, so
      // repeated calls only close the transport.
      if (null != m_sessionHandle) {
        checkStatus(call(() -> m_client.CloseSession(new TCloseSessionReq(m_sessionHandle)))
            .getStatus(), HiveJDBCMessageKey.SERVER_OPERATION_ERR);
      }
    } finally {
      // The handle is dropped and the transport closed even when the server reports an error on
      // close.
      m_sessionHandle = null;
      disconnect();
    }
  }

  @Override
  public void checkFetchErrors(RowsetBuffer triggeringBuffer) throws ErrorException {
    if (null != triggeringBuffer.m_fetchError) {
      throw triggeringBuffer.m_fetchError;
    }
  }

  @Override
  public DatabaseMeatadataInfo getDatabaseMetadataInfo() {
    // The name and version are the values openSession read from the server.
    return new DatabaseMeatadataInfo(m_settings.m_dbmsName, m_settings.m_strServerVersion);
  }

  /**
   * Makes the schema the server's current one; a failure is posted as a warning.
   */
  @Override
  public void setCurrentSchema(String schema) {
    try {
      // Backticks in the name are doubled, so the schema a`b is sent as USE `a``b`; the operation
      // is executed and closed right away.
      executeUpdate("USE `" + schema.replace("`", "``") + "`", null);
      // Reached only after the USE succeeded, so a failed switch leaves the tracked schema
      // unchanged.
      m_currentSchema = schema;
    } catch (ErrorException e) {
      // The failure becomes a warning with the exception's message key or text and its parameters,
      // so the warning listener must be set.
      m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING,
          HiveCommonJDBC.HIVE_ERROR, e.getMessageKeyOrText(), e.getMessageParams()));
    }
  }

  /**
   * Whether the catalog and schema are switched (CatalogSchemaSwitch).
   */
  @Override
  public boolean isSwitchRestrict() {
    return m_settings.m_switchCataANDSchema;
  }

  @Override
  public String getCurrentSchema() {
    return m_currentSchema;
  }

  @Override
  public void setWarningListener(IWarningListener warningListener) {
    m_warningListener = warningListener;
  }

  @Override
  public IWarningListener getWarningListener() {
    return m_warningListener;
  }

  @Override
  public ILogger getLogger() {
    return m_logger;
  }

  /**
   * A delegation token for the owner that the renewer may renew, from the server.
   */
  public String getDelegationToken(String in_owner, String in_renewer) throws ErrorException {
    // The token request needs an open session; a non-success status throws before the token is
    // read.
    TGetDelegationTokenResp response = call(() -> m_client.GetDelegationToken(
        new TGetDelegationTokenReq(m_sessionHandle, in_owner, in_renewer)));
    checkStatus(response.getStatus(), HiveJDBCMessageKey.SERVER_OPERATION_ERR);
    return response.getDelegationToken();
  }

  public void renewDelegationToken(String in_token) throws ErrorException {
    // Renewal sends the session handle with the token and returns nothing beyond a success check.
    checkStatus(call(() -> m_client.RenewDelegationToken(
        new TRenewDelegationTokenReq(m_sessionHandle, in_token))).getStatus(),
        HiveJDBCMessageKey.SERVER_OPERATION_ERR);
  }

  public void cancelDelegationToken(String in_token) throws ErrorException {
    // Cancelling a token likewise requires an open session and throws on any non-success status.
    checkStatus(call(() -> m_client.CancelDelegationToken(
        new TCancelDelegationTokenReq(m_sessionHandle, in_token))).getStatus(),
        HiveJDBCMessageKey.SERVER_OPERATION_ERR);
  }
}
