package com.wellerix.hivecommon;

/**
 * Marker for a server version. Instances are created by an
 * IServerVersionUtils implementation and passed back to it for subsequent
 * capability queries.
 */
public interface IServerVersion 
{

}
