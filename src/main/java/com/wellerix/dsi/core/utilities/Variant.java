package com.wellerix.dsi.core.utilities;

import com.wellerix.dsi.exceptions.IncorrectTypeException;
import com.wellerix.jdbc.core.DSDriver;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;

/**
 * A value given as a string (type 0), a char (2), a short (5) or an int (6), read back as the type
 * the caller asks for; a value that does not convert throws IncorrectTypeException.
 */
public class Variant {

  private final Object m_value;

  /**
   * in_type is not stored; each reading converts from the value itself.
   */
  public Variant(int in_type, Object in_value) {
    m_value = in_value;
  }

  public String getString() {
    // A null value reads as the text "null".
    return String.valueOf(m_value);
  }

  public int getInt() throws IncorrectTypeException {
    return (int) getLong(Integer.MIN_VALUE, Integer.MAX_VALUE, "int");
  }

  public short getShort() throws IncorrectTypeException {
    return (short) getLong(Short.MIN_VALUE, Short.MAX_VALUE, "short");
  }

  public long getLong() throws IncorrectTypeException {
    return getLong(Long.MIN_VALUE, Long.MAX_VALUE, "long");
  }

  private long getLong(long in_min, long in_max, String in_typeName)
      throws IncorrectTypeException {
    try {
      // Numbers convert through longValue, which drops fractions (2.9 gives 2); anything else is
      // parsed from its trimmed text, so " 42 " gives 42.
      long value = (m_value instanceof Number)
          ? ((Number) m_value).longValue()
          : Long.parseLong(getString().trim());
      // Out-of-range values throw instead of wrapping: 70000 read as a short fails rather than
      // becoming 4464.
      if (in_min <= value && value <= in_max) {
        return value;
      }
    } catch (NumberFormatException e) {
      // Reported below.
    }
    // The message parameters are the value as text and the type asked for.
    throw new IncorrectTypeException(DSDriver.JDBC_ERROR,
        CommonJDBCMessageKey.INCORRECT_TYPE_ERR.name(), new String[] { getString(), in_typeName });
  }
}
