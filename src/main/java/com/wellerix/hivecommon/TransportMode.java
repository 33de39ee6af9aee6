package com.wellerix.hivecommon;

/**
 * Driver supports 3 mechs to connect to Hive server: Binary, Sasl and HTTP.
 */
public enum TransportMode
{
    /**
     * Three modes; HTTP is the one that goes with m_httpPath in HiveJDBCSettings.
     */
    BINARY, SASL, HTTP
}
