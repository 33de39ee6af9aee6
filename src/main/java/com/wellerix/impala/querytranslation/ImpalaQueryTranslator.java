package com.wellerix.impala.querytranslation;

import com.wellerix.hivecommon.querytranslation.IQueryTranslator;

/**
 * Translates queries into the Impala dialect.
 */
public class ImpalaQueryTranslator implements IQueryTranslator {
}
