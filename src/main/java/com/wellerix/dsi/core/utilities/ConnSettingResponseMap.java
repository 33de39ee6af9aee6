package com.wellerix.dsi.core.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection settings a caller still has to give, each marked required (true) or optional
 * (false).
 */
public class ConnSettingResponseMap {

  /**
   * Case-insensitive keys, so one name given twice in different case keeps one entry, with the
   * later flag.
   */
  private final Map<String, Boolean> m_settings =
      new TreeMap<String, Boolean>(String.CASE_INSENSITIVE_ORDER);

  public void setProperty(String in_key, boolean in_isRequired) {
    m_settings.put(in_key, in_isRequired);
  }

  public Map<String, Boolean> getProperties() {
    // Returns the map itself, not a copy; changes through it change this response.
    return m_settings;
  }
}
