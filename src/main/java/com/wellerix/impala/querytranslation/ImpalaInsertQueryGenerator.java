package com.wellerix.impala.querytranslation;

import com.wellerix.hivecommon.querytranslation.IQueryGenerator;

/**
 * Generates insert statements in the Impala dialect.
 */
public class ImpalaInsertQueryGenerator implements IQueryGenerator {
}
