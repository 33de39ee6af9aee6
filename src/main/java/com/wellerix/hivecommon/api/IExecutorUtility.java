package com.wellerix.hivecommon.api;

/**
 * Helps a client run a statement for its caller; a caller with no such help passes null.
 */
public interface IExecutorUtility {
}
