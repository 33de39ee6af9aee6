/*
 * Checks the catalog, schema, table and column metadata that IHiveClient returns, against a server
 * the class starts once. createSchemas starts ImpalaServerStandIn, connects without authentication
 * and creates two schemas, three tables and one row, which every test then reads. stopServer
 * disconnects and stops the server. All tests but the last use the shared s_client and only read.
 * The last opens its own connection, so changing the current schema there leaves the shared one on
 * default.
 */
package com.wellerix.impala.core;

import static com.wellerix.impala.core.BehindLicenceConnection.connect;
import static com.wellerix.impala.core.BehindLicenceConnection.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.wellerix.hivecommon.api.IHiveClient;
import com.wellerix.hivecommon.dataengine.HiveJDBCPlaceholderTable;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;
import com.wellerix.hivecommon.dataengine.metadata.HiveCommonTablesMetadataSourceRow;
import com.wellerix.stubs.ImpalaServerStandIn;
import com.wellerix.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Catalog metadata from the server, through the connection's client.
 */
public class CatalogTest {

  private static ImpalaServerStandIn s_server;

  private static int s_port;

  private static BehindLicenceConnection s_connection;

  private static IHiveClient s_client;

  @BeforeClass
  public static void createSchemas() throws Exception {
    // Creates the shared driver first, so every connection below reuses it.
    BehindLicenceConnection.driver();
    s_server = new ImpalaServerStandIn("2.5.0", false, null, null);
    // start is given 0 and returns the port that later connects use.
    s_port = s_server.start(0);
    s_connection = connect(s_port, "AuthMech", 0);
    s_client = s_connection.getHiveClient();
    for (String sql : new String[] { "CREATE SCHEMA sales", "CREATE SCHEMA hr",
        "CREATE TABLE sales.orders (id INT NOT NULL, total DECIMAL(10,2))",
        "CREATE TABLE sales.order_lines (id INT, note VARCHAR(40))",
        "CREATE TABLE hr.staff (id INT, name VARCHAR(30))",
        "INSERT INTO hr.staff VALUES (1, 'ann')" }) {
      // Runs in the listed order, because each table needs its schema created first and the insert
      // needs hr.staff.
      s_client.executeUpdate(sql, null);
    }
  }

  @AfterClass
  public static void stopServer() throws Exception {
    s_connection.disconnect();
    s_server.stop();
  }

  /**
   * Sorted schema.table names, so assertions do not depend on the order the server returns rows.
   */
  private static List<String> tableNames(List<HiveCommonTablesMetadataSourceRow> in_rows) {
    List<String> names = new ArrayList<String>();
    for (HiveCommonTablesMetadataSourceRow row : in_rows) {
      names.add(row.getSchemaName() + "." + row.getTableName());
    }
    Collections.sort(names);
    return names;
  }

  /**
   * Sorted table.column names; the columns' own order is checked separately through their
   * positions.
   */
  private static List<String> columnNames(List<HiveCommonColumnMetadata> in_columns) {
    List<String> names = new ArrayList<String>();
    for (HiveCommonColumnMetadata column : in_columns) {
      names.add(column.getTableName() + "." + column.getName());
    }
    Collections.sort(names);
    return names;
  }

  @Test
  public void catalogsAndSchemasComeFromTheServer() throws Exception {
    // containsAll rather than equality, because the server also reports default and may list other
    // schemas.
    assertEquals(1, s_client.getCatalogs().size());
    List<String> schemas = s_client.getSchemas();
    assertTrue(schemas.toString(), schemas.containsAll(Arrays.asList("sales", "hr", "default")));
  }

  @Test
  public void getTablesMatchesItsFilters() throws Exception {
    Map<MetadataSourceColumnTag, String> filter = new HashMap<MetadataSourceColumnTag, String>();
    // The filters act as LIKE patterns: sa% matches sales and %s matches orders and order_lines.
    // The second query pairs h% with %s, and it finds nothing because staff ends in f.
    filter.put(MetadataSourceColumnTag.SCHEMA_NAME, "sa%");
    filter.put(MetadataSourceColumnTag.TABLE_NAME, "%s");
    assertEquals(Arrays.asList("sales.order_lines", "sales.orders"),
        tableNames(s_client.getTables(filter, null)));
    filter.put(MetadataSourceColumnTag.SCHEMA_NAME, "h%");
    assertTrue(s_client.getTables(filter, null).isEmpty());
  }

  @Test
  public void getColumnsMatchesItsPatterns() throws Exception {
    List<HiveCommonColumnMetadata> columns = s_client.getColumns("sales", "orders");
    assertEquals(Arrays.asList("orders.id", "orders.total"), columnNames(columns));
    // get(0) follows the order the server returns, which must be id then total. Positions are
    // 1-based, and NOT NULL makes id non-nullable.
    assertEquals(1, columns.get(0).getPosition());
    assertFalse(columns.get(0).isNullable());
    assertEquals(2, columns.get(1).getPosition());
    assertTrue(columns.get(1).isNullable());
    Map<MetadataSourceColumnTag, String> filter = new HashMap<MetadataSourceColumnTag, String>();
    filter.put(MetadataSourceColumnTag.SCHEMA_NAME, "sales");
    // The column patterns id and no% apply to every table in sales: orders gives id, order_lines
    // gives id and note, and total matches neither pattern.
    assertEquals(Arrays.asList("order_lines.id", "order_lines.note", "orders.id"),
        columnNames(s_client.getColumns(filter, new ArrayList<String>(Arrays.asList("id", "no%")))));
  }

  @Test
  public void getTableGivesTheExactTableOrReportsItMissing() throws Exception {
    // getTable takes names literally. As a LIKE pattern sta_f would match staff, so
    // TABLE_NOT_FOUND_ERR shows the name is not treated as one.
    HiveJDBCPlaceholderTable table = s_client.getTable(null, "hr", "staff");
    assertEquals(Arrays.asList("staff.id", "staff.name"), columnNames(table.getColumns()));
    assertEquals("staff", table.getTableName());
    try {
      s_client.getTable(null, "hr", "sta_f");
      fail("sta_f does not exist");
    } catch (ErrorException e) {
      assertEquals("TABLE_NOT_FOUND_ERR", e.getMessageKeyOrText());
    }
  }

  @Test
  public void serverInfoAndStringColumnSizeFollowTheSession() {
    assertEquals("Impala", s_client.getDatabaseMetadataInfo().getDbmdProductName());
    assertEquals("2.5.0", s_client.getDatabaseMetadataInfo().getDbmdProductVersion());
    assertEquals(32767, s_client.getStringColumnSize());
  }

  @Test
  public void unqualifiedNamesResolveInTheCurrentSchema() throws Exception {
    // Own connection, so switching schema here does not move s_client off default for the other
    // tests.
    BehindLicenceConnection connection = connect(s_port, "AuthMech", 0);
    IHiveClient client = connection.getHiveClient();
    assertEquals("default", client.getCurrentSchema());
    client.setCurrentSchema("hr");
    assertEquals("hr", client.getCurrentSchema());
    // The unqualified name staff resolves only because hr is current; the result is one row with
    // one column.
    assertEquals(Arrays.asList(Arrays.asList((Object) "ann")),
        readAll(client, client.executeStatement("SELECT name FROM staff", null)));
    // The single-pattern getTables searches the current schema, so st% gives only hr.staff.
    assertEquals(Arrays.asList("hr.staff"), tableNames(client.getTables("st%")));
    // A schema that does not exist leaves hr current and posts a warning instead of throwing.
    client.setCurrentSchema("nowhere");
    assertEquals("hr", client.getCurrentSchema());
    assertFalse(connection.getWarningListener().getWarnings().isEmpty());
    connection.disconnect();
  }
}
