package com.wellerix.dsi.core.utilities;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings a caller gives, by name; names are case-insensitive.
 */
public class ConnSettingRequestMap {

  /**
   * Case-insensitive TreeMap: "host" and "Host" are one key, a later setProperty replaces the
   * earlier value, and keys iterate in case-insensitive order.
   */
  private final Map<String, Variant> m_settings =
      new TreeMap<String, Variant>(String.CASE_INSENSITIVE_ORDER);

  public void setProperty(String in_key, Variant in_value) {
    m_settings.put(in_key, in_value);
  }

  /**
   * The setting's value, or null when it is not given.
   */
  public Variant getProperty(String in_key) {
    return m_settings.get(in_key);
  }

  public Iterator<String> getKeysIterator() {
    return m_settings.keySet().iterator();
  }
}
