package com.wellerix.hivecommon.model;

/**
 * A custom mapping of server types to SQL types.
 */
public class TypeCoercionMap {
}
