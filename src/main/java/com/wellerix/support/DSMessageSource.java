package com.wellerix.support;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads message texts from the resource bundles registered for each component.
 */
public class DSMessageSource {

  /**
   * Bundle name to the component id and name it was registered for.
   */
  private final Map<String, Object[]> m_bundles = new LinkedHashMap<String, Object[]>();

  private String m_vendorName = "";

  public synchronized void registerMessages(
      String in_bundleName,
      int in_componentId,
      String in_componentName) {
    // Registering a bundle again replaces its component but keeps its place in the search order.
    m_bundles.put(in_bundleName, new Object[] { in_componentId, in_componentName });
  }

  public void setVendorName(String in_vendorName) {
    m_vendorName = in_vendorName;
  }

  /**
   * Loads the text of the key from the first registered bundle that holds it, with its {0}
   * parameters filled in and prefixed by the vendor, the component and its id. A key that no
   * bundle holds is taken as the text itself.
   */
  public synchronized String loadMessage(
      Locale in_locale,
      int in_componentId,
      String in_key,
      String[] in_params) {
    for (Map.Entry<String, Object[]> bundle : m_bundles.entrySet()) {
      try {
        // A missing bundle and a missing key both throw MissingResourceException, so either one
        // falls through to the next bundle.
        String text = ResourceBundle.getBundle(bundle.getKey(), in_locale).getString(in_key);
        // The prefix takes the component name the bundle was registered under and the id passed
        // in, e.g. "[V][Core](3) text". MessageFormat reads single quotes as quoting, so a literal
        // apostrophe in a text is written twice.
        return "[" + m_vendorName + "][" + bundle.getValue()[1] + "](" + in_componentId + ") "
            + MessageFormat.format(text, (Object[]) in_params);
      } catch (MissingResourceException e) {
        // Look in the next bundle.
      }
    }
    // Unlike a found text, this is neither prefixed nor filled with the parameters.
    return in_key;
  }
}
