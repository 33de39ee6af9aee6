package com.wellerix.dsi.core.interfaces;

import com.wellerix.support.exceptions.ErrorException;

/**
 * A statement of a connection.
 */
public interface IStatement {

  /**
   * Cancels the statement's running operation.
   */
  void cancel() throws ErrorException;

  /**
   * True once the statement's running operation has been canceled.
   */
  boolean isCanceled();
}
