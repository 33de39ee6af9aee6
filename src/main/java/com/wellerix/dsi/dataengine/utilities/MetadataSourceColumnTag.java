package com.wellerix.dsi.dataengine.utilities;

/**
 * The filters of the catalog functions.
 */
public enum MetadataSourceColumnTag {
  /**
   * Keys of the filter maps that HS2Client sends to GetTables and GetColumns; a missing key sends
   * null.
   */
  CATALOG_NAME, SCHEMA_NAME, TABLE_NAME, COLUMN_NAME, TABLE_TYPE
}
