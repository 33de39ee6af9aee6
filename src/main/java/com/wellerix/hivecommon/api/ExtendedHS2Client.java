/*
 * Extends HS2Client without adding any behaviour. Its constructor passes the settings, protocol,
 * logger and warning listener straight through, so it opens its session and reads the server's
 * information exactly as HS2Client does.
 */
package com.wellerix.hivecommon.api;

import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.support.ILogger;
import com.wellerix.support.IWarningListener;
import com.wellerix.support.exceptions.ErrorException;

import org.apache.thrift.protocol.TProtocol;

/**
 * The HS2Client that ExtendedHS2Factory creates.
 */
public class ExtendedHS2Client extends HS2Client {

  public ExtendedHS2Client(HiveJDBCSettings in_settings, TProtocol in_protocol,
      ILogger in_logger, IWarningListener in_warningListener) throws ErrorException {
    super(in_settings, in_protocol, in_logger, in_warningListener);
  }
}
