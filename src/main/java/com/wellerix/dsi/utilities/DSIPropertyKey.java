package com.wellerix.dsi.utilities;

/**
 * Base of the classes that name the keys of connection properties.
 */
public class DSIPropertyKey {
}
