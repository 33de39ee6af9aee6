package com.wellerix.hivecommon.querytranslation;

/**
 * Translates queries into the server's dialect.
 */
public interface IQueryTranslator {
}
