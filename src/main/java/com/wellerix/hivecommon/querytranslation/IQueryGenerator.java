package com.wellerix.hivecommon.querytranslation;

/**
 * Generates queries in the server's dialect.
 */
public interface IQueryGenerator {
}
