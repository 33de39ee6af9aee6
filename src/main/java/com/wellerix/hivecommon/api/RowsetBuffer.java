package com.wellerix.hivecommon.api;

import com.wellerix.support.exceptions.ErrorException;

import java.util.List;

import org.apache.hive.service.cli.thrift.TRowSet;

/**
 * One fetched block of rows, in the form the server sent it (by columns or by rows), with the row
 * that parseRow last decoded and the failure that the fetch met, if any.
 */
public class RowsetBuffer {

  /**
   * The block as the server sent it, by columns or by rows, kept beside the row count and the
   * more-rows flag.
   */
  TRowSet m_rowSet;

  int m_rowCount;

  boolean m_hasMoreRows;

  List<Object> m_currentRow;

  ErrorException m_fetchError;

  /**
   * The number of rows in the block; 0 once the rows have ended.
   */
  public int getRowCount() {
    return m_rowCount;
  }

  /**
   * Whether the server has rows after this block.
   */
  public boolean hasMoreRows() {
    return m_hasMoreRows;
  }
}
