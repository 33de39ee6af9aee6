package com.wellerix.sqlengine.dsiext.dataengine;

/**
 * Metadata of the scalar functions a connection offers to a SQL engine.
 */
public interface IScalarFnMetadataHandler {
}
