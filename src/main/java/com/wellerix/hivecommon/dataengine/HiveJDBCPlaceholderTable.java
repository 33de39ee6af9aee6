/*
 * Holds a table's catalog, schema and name together with its column metadata list. All of these
 * are fixed at construction and read back unchanged through getters.
 */
package com.wellerix.hivecommon.dataengine;

import com.wellerix.hivecommon.dataengine.metadata.HiveCommonColumnMetadata;

import java.util.ArrayList;

/**
 * A table of the server: its catalog, schema, name and columns.
 */
public class HiveJDBCPlaceholderTable {

  private final String m_catalogName;

  private final String m_schemaName;

  private final String m_tableName;

  private final ArrayList<HiveCommonColumnMetadata> m_columns;

  public HiveJDBCPlaceholderTable(String in_catalogName, String in_schemaName,
      String in_tableName, ArrayList<HiveCommonColumnMetadata> in_columns) {
    m_catalogName = in_catalogName;
    m_schemaName = in_schemaName;
    m_tableName = in_tableName;
    // The list is stored as given, not copied, so later changes the caller makes to it show
    // through getColumns.
    m_columns = in_columns;
  }

  public String getCatalogName() {
    return m_catalogName;
  }

  public String getSchemaName() {
    return m_schemaName;
  }

  public String getTableName() {
    return m_tableName;
  }

  public ArrayList<HiveCommonColumnMetadata> getColumns() {
    return m_columns;
  }
}
