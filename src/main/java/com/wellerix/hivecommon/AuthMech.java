package com.wellerix.hivecommon;

/**
 * The authentication mechanisms, numbered as users give AuthMech.
 */
public enum AuthMech {
  /**
   * The ordinal is the number users give, so NOAUTH is 0 and the order must not change.
   */
  NOAUTH, SASL_KERBEROS, SASL_PLAIN_UID, UIDPWD, NOAUTH_SSL, SASL_PLAIN_UIDPWD_SSL
}
