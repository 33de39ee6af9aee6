/*
 * Immutable holder of one table listing: its catalog, schema, name, table type and remarks. Each
 * is set once by the constructor and returned unchanged by its getter.
 */
package com.wellerix.hivecommon.dataengine.metadata;

/**
 * A row of getTables: a table's catalog, schema, name, type and remarks.
 */
public class HiveCommonTablesMetadataSourceRow {

  private final String m_catalogName;

  private final String m_schemaName;

  private final String m_tableName;

  private final String m_tableType;

  private final String m_remarks;

  /**
   * The five strings are stored as given and none is checked, so any of them may be null.
   */
  public HiveCommonTablesMetadataSourceRow(String in_catalogName, String in_schemaName,
      String in_tableName, String in_tableType, String in_remarks) {
    m_catalogName = in_catalogName;
    m_schemaName = in_schemaName;
    m_tableName = in_tableName;
    m_tableType = in_tableType;
    m_remarks = in_remarks;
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

  public String getTableType() {
    return m_tableType;
  }

  public String getRemarks() {
    return m_remarks;
  }
}
