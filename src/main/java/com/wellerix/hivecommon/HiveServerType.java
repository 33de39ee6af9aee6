package com.wellerix.hivecommon;

/**
 * Driver implementations distinguish (mostly in dbmsName response on
 * DatabaseMetaData and MessageKeys for error resources) between
 * HiveServer1/HiveServer and HiveServer2/Hive Server 2.
 */
public enum HiveServerType
{
    /**
     * Add new server types at the end so the ordinals of existing values stay the same.
     */
    HiveServer1, HiveServer2
}
