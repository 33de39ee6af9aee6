package com.wellerix.hivecommon;

/**
 * Where Kerberos credentials come from, numbered as users give krbAuthType: detected, a JAAS
 * login context, or the ticket cache.
 */
public enum KrbAuthType {
  /**
   * The ordinal is the number users give, so AUTO_DETECT is 0 and the order must not change.
   */
  AUTO_DETECT, LOGIN_CONTEXT, TICKET_CACHE
}
