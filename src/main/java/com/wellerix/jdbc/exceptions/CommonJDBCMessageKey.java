package com.wellerix.jdbc.exceptions;

/**
 * Keys of the common JDBC messages; their texts are in the messages bundle of this package.
 */
public enum CommonJDBCMessageKey {
  /**
   * Each constant names a key of the messages bundle, so the constants and the bundle's keys must
   * stay in step.
   */
  CONN_LOGINTIMEOUT_ERR,
  CONN_GENERAL_ERR,
  CONN_SETTING_REQUIRED_ERR,
  INCORRECT_TYPE_ERR,
  LICENSE_ERR
}
