/*
 * Runs one nine-column query against two local servers, one reporting 2.2.0 and answering by
 * columns, one reporting 1.3.1 and answering by rows. It then checks values, nulls, types,
 * metadata, partial fetches, server errors and cancellation. The class setup starts both servers
 * and opens one connection to each, with two rows per fetch block. It then fills an identical
 * five-row table on each, because every server instance gets its own in-memory database.
 */
package com.wellerix.impala.core;

import static com.wellerix.impala.core.BehindLicenceConnection.connect;
import static com.wellerix.impala.core.BehindLicenceConnection.readAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;
import com.wellerix.dsi.exceptions.OperationCanceledException;
import com.wellerix.hivecommon.api.HiveExecutionContext;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.api.RowsetBuffer;
import com.wellerix.hivecommon.core.HiveJDBCStatement;
import com.wellerix.stubs.ImpalaServerStandIn;
import com.wellerix.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Running queries and reading their rows through the connection's client.
 */
public class QueryTest {

  /**
   * ORDER BY id fixes the row order the tests index into: row 0 is id 1, row 1 is the all-null id
   * 2 and row 4 is id 5.
   */
  private static final String QUERY = "SELECT id, name, amount, ts, flag, ratio, r, small, big"
      + " FROM items ORDER BY id";

  private static ImpalaServerStandIn s_columns;

  private static ImpalaServerStandIn s_rows;

  private static BehindLicenceConnection s_byColumns;

  private static BehindLicenceConnection s_byRows;

  /**
   * With RowsFetchedPerBlock 2, reading the five rows takes blocks of 2, 2 and 1, so every full
   * read crosses block boundaries; port 0 lets each server take any free port, which start
   * returns.
   */
  @BeforeClass
  public static void createItems() throws Exception {
    BehindLicenceConnection.driver();
    s_columns = new ImpalaServerStandIn("2.2.0", false, null, null);
    s_rows = new ImpalaServerStandIn("1.3.1", false, null, null);
    s_byColumns = connect(s_columns.start(0), "AuthMech", 0, "RowsFetchedPerBlock", 2);
    s_byRows = connect(s_rows.start(0), "AuthMech", 0, "RowsFetchedPerBlock", 2);
    for (IHiveClient client : Arrays.asList(s_byColumns.getHiveClient(),
        s_byRows.getHiveClient())) {
      client.executeUpdate("CREATE TABLE items (id INT, name VARCHAR(20), amount DECIMAL(10,2),"
          + " ts TIMESTAMP, flag BOOLEAN, ratio DOUBLE, r REAL, small SMALLINT, big BIGINT)", null);
      // Row 2 is null in every column but id, which exercises the null bitmap of the column form
      // and the unset value of the row form; 10000000000 is above the int maximum of 2147483647,
      // so big must come back as a Long.
      client.executeUpdate("INSERT INTO items VALUES"
          + " (1, 'a', 1.50, TIMESTAMP '2024-01-02 03:04:05', TRUE, 0.5, 1.25, 7, 10000000000),"
          + " (2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
          + " (3, 'c', 3.00, TIMESTAMP '2024-03-04 05:06:07', FALSE, 2.5, 3.5, 9, 30),"
          + " (4, 'd', 4.25, TIMESTAMP '2024-04-05 06:07:08', TRUE, 4.5, 4.5, 10, 40),"
          + " (5, 'e', 5.75, TIMESTAMP '2024-05-06 07:08:09', FALSE, 5.5, 5.5, 11, 50)", null);
    }
  }

  /**
   * Connections close before the servers stop, so their sessions still close on a running server.
   */
  @AfterClass
  public static void stopServers() throws Exception {
    s_byColumns.disconnect();
    s_byRows.disconnect();
    s_columns.stop();
    s_rows.stop();
  }

  @Test
  public void queryRowsOfSeveralTypesSpanSeveralBlocksInBothRowForms() throws Exception {
    for (BehindLicenceConnection connection : Arrays.asList(s_byColumns, s_byRows)) {
      IHiveClient client = connection.getHiveClient();
      HiveExecutionContext context = client.executeStatement(QUERY, null);
      List<List<Object>> rows = readAll(client, context);
      client.closeOperation(context);
      assertEquals(5, rows.size());
      // DECIMAL travels as the string 1.50 and must come back as BigDecimal 1.50, whose scale of 2
      // counts for equals, so 1.5 would not match; REAL is sent as a double and expected as the
      // Float 1.25f, which is exact in binary.
      assertEquals(Arrays.asList(1, "a", new BigDecimal("1.50"),
          Timestamp.valueOf("2024-01-02 03:04:05"), true, 0.5, 1.25f, (short) 7, 10000000000L),
          rows.get(0));
      assertEquals(Arrays.asList(2, null, null, null, null, null, null, null, null), rows.get(1));
      assertEquals(5, rows.get(4).get(0));
      // The types are java.sql.Types codes kept as shorts, taken from the column metadata rather
      // than from how each value travels.
      assertArrayEquals(new short[] { Types.INTEGER, Types.VARCHAR, Types.DECIMAL,
          Types.TIMESTAMP, Types.BOOLEAN, Types.DOUBLE, Types.REAL, Types.SMALLINT,
          Types.BIGINT }, context.m_columnTypes);
    }
  }

  @Test
  public void resultSetMetadataDescribesEachColumn() throws Exception {
    IHiveClient client = s_byColumns.getHiveClient();
    HiveExecutionContext context = client.executeStatement(QUERY, null);
    List<ColumnMetadata> columns = client.getResultSetMetadata(context);
    assertEquals("name", columns.get(1).getName());
    // VARCHAR has no branch in the server's type mapping, so name is described as STRING without
    // its length of 20, and the client is expected to report 32767 for it.
    assertEquals("STRING", columns.get(1).getTypeName());
    assertEquals(32767, columns.get(1).getColumnSize());
    assertEquals("DECIMAL", columns.get(2).getTypeName());
    assertEquals(10, columns.get(2).getColumnSize());
    client.closeOperation(context);
  }

  @Test
  public void fetchNRowsFetchesAtMostThatManyAndSeesTheEnd() throws Exception {
    IHiveClient client = s_byRows.getHiveClient();
    HiveExecutionContext context = client.executeStatement(QUERY, null);
    RowsetBuffer buffer = client.makeRowsetBuffer();
    // Three rows are expected from one call although a block holds two, so one call may fetch more
    // than one block.
    client.fetchNRows(context, buffer, 3);
    assertEquals(3, buffer.getRowCount());
    assertTrue(buffer.hasMoreRows());
    // Only two rows are left, so this call for up to three returns 2 and hasMoreRows turns false.
    client.fetchNRows(context, buffer, 3);
    assertEquals(2, buffer.getRowCount());
    assertFalse(buffer.hasMoreRows());
    client.closeOperation(context);
  }

  @Test
  public void aRejectedQueryCarriesTheServersMessage() throws Exception {
    try {
      s_byColumns.getHiveClient().executeStatement("SELECT * FROM no_such_table", null);
      fail("The table does not exist");
    } catch (ErrorException e) {
      assertEquals("SERVER_OPERATION_ERR", e.getMessageKeyOrText());
      assertTrue(e.getMessage(), e.getMessage().contains("no_such_table"));
    }
  }

  @Test
  public void cancelThroughTheStatementStopsTheFetchAndTheServerOperation() throws Exception {
    IHiveClient client = s_byColumns.getHiveClient();
    HiveJDBCStatement statement = (HiveJDBCStatement) s_byColumns.createStatement();
    HiveExecutionContext context = client.executeStatement(QUERY, null);
    context.setStatement(statement);
    RowsetBuffer buffer = client.makeRowsetBuffer();
    // One block is read first, so the cancel hits an operation that still has rows left.
    client.fetchRows(context, buffer);
    // Canceling the statement is expected both to fail the client's next fetch and to cancel the
    // operation on the server.
    statement.cancel();
    try {
      client.fetchRows(context, buffer);
      fail("The statement is canceled");
    } catch (OperationCanceledException e) {
      // The exception the fetch throws must be the same one that checkFetchErrors reports for the
      // buffer.
      assertEquals(e, catchFetchError(client, buffer));
    }
    // Detached from the statement, the next fetch reaches the server, whose operation is in the
    // canceled state, so FetchResults answers with the text The operation was canceled.
    context.setStatement(null);
    try {
      client.fetchRows(context, buffer);
      fail("The server operation is canceled");
    } catch (ErrorException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("canceled"));
    }
  }

  /**
   * Returns the error checkFetchErrors throws for the buffer, or null when it throws none.
   */
  private static ErrorException catchFetchError(IHiveClient in_client, RowsetBuffer in_buffer) {
    try {
      in_client.checkFetchErrors(in_buffer);
      return null;
    } catch (ErrorException e) {
      return e;
    }
  }
}
