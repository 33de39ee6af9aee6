/*
 * Keeps GSSCredentials in one static ConcurrentHashMap keyed by id, so code that stores a
 * credential under an id and code that later looks it up by that id share it across threads
 * without locking.
 */
package com.wellerix.jdbc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ietf.jgss.GSSCredential;

/**
 * Process-wide pool of the GSSCredentials that callers hand to connections by id.
 */
public class HiveCommonGSSCredentialMap {

  /**
   * ConcurrentHashMap rejects null ids and null credentials with NullPointerException.
   */
  private static final Map<String, GSSCredential> s_credentials =
      new ConcurrentHashMap<String, GSSCredential>();

  public static void put(String in_id, GSSCredential in_credential) {
    // A later put under the same id replaces the earlier credential.
    s_credentials.put(in_id, in_credential);
  }

  public static GSSCredential get(String in_id) {
    // Null when nothing is held under the id.
    return s_credentials.get(in_id);
  }

  public static void remove(String in_id) {
    s_credentials.remove(in_id);
  }
}
