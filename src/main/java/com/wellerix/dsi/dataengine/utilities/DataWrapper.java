package com.wellerix.dsi.dataengine.utilities;

/**
 * One value of a SQL type (java.sql.Types), or null for SQL NULL.
 */
public class DataWrapper {

  /**
   * Type and value are set together by setData; before any call the type is 0 and the value null.
   */
  private int m_type;

  private Object m_value;

  public void setData(int in_type, Object in_value) {
    m_type = in_type;
    m_value = in_value;
  }

  public int getType() {
    return m_type;
  }

  public Object getObject() {
    return m_value;
  }
}
