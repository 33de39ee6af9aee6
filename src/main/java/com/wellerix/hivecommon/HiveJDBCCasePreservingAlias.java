package com.wellerix.hivecommon;

/**
 * How the case of result set column names is handled.
 */
public enum HiveJDBCCasePreservingAlias {
  /**
   * The kind of m_lowercaseColumnNameAliase in HiveJDBCSettings.
   */
  SERVER_DETERMINED, PRESERVE_CASE, LOWERCASE
}
