/*
 * Extends the base column metadata with the owning table's catalog, schema and name and the
 * column's position in that table. Name, type, type name, size and nullability are passed up to
 * the superclass.
 */
package com.wellerix.hivecommon.dataengine.metadata;

import com.wellerix.dsi.dataengine.utilities.ColumnMetadata;

/**
 * A row of getColumns: a column of a table, with its table and its position in it (from 1).
 */
public class HiveCommonColumnMetadata extends ColumnMetadata {

  private final String m_catalogName;

  private final String m_schemaName;

  private final String m_tableName;

  private final int m_position;

  /**
   * in_position comes after in_columnSize among three int parameters, so swapping arguments
   * compiles silently.
   */
  public HiveCommonColumnMetadata(String in_catalogName, String in_schemaName,
      String in_tableName, String in_name, int in_type, String in_typeName, int in_columnSize,
      int in_position, boolean in_isNullable) {
    super(in_name, in_type, in_typeName, in_columnSize, in_isNullable);
    m_catalogName = in_catalogName;
    m_schemaName = in_schemaName;
    m_tableName = in_tableName;
    m_position = in_position;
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

  public int getPosition() {
    return m_position;
  }
}
