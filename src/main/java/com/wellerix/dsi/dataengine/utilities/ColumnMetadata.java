/*
 * An immutable description of one result column, with every value fixed at construction. HS2Client
 * builds these from the server's type entries, deriving the size from type qualifiers or fixed
 * widths, and it always marks columns as nullable.
 */
package com.wellerix.dsi.dataengine.utilities;

/**
 * A result column: its name, SQL type (java.sql.Types), type name, size and whether it is
 * nullable.
 */
public class ColumnMetadata {

  private final String m_name;

  private final int m_type;

  private final String m_typeName;

  /**
   * Digits for numeric types and characters for string, date and time types, as the creator
   * supplies it.
   */
  private final int m_columnSize;

  private final boolean m_isNullable;

  public ColumnMetadata(String in_name, int in_type, String in_typeName, int in_columnSize,
      boolean in_isNullable) {
    m_name = in_name;
    m_type = in_type;
    m_typeName = in_typeName;
    m_columnSize = in_columnSize;
    m_isNullable = in_isNullable;
  }

  public String getName() {
    return m_name;
  }

  public int getType() {
    return m_type;
  }

  public String getTypeName() {
    return m_typeName;
  }

  public int getColumnSize() {
    return m_columnSize;
  }

  public boolean isNullable() {
    return m_isNullable;
  }
}
