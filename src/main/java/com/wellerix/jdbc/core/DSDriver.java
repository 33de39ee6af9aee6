package com.wellerix.jdbc.core;

import com.wellerix.dsi.core.impl.DSIDriverSingleton;
import com.wellerix.dsi.core.interfaces.IEnvironment;
import com.wellerix.dsi.core.utilities.Variant;
import com.wellerix.support.DSMessageSource;
import com.wellerix.support.ILogger;
import com.wellerix.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of a driver: its properties, its message source, and its environments. A driver registers
 * itself as the process's driver when it is created.
 */
public abstract class DSDriver {

  /**
   * The component id of the common JDBC messages.
   */
  public static final int JDBC_ERROR = 105;

  /**
   * The message source of the driver's components.
   */
  protected DSMessageSource m_msgSrc = new DSMessageSource();

  /**
   * A plain HashMap with no synchronization; setProperty replaces any earlier value for the key.
   */
  private final Map<Integer, Variant> m_properties = new HashMap<Integer, Variant>();

  protected DSDriver(String in_componentName) throws ErrorException {
    // Messages are registered before the driver is published, so they can be looked up as soon as
    // getInstance returns it.
    m_msgSrc.registerMessages("com.wellerix.jdbc.exceptions.messages", JDBC_ERROR,
        in_componentName);
    // Subclass constructors run after this line, so code that reaches the driver through the
    // singleton during construction sees their fields still unset.
    DSIDriverSingleton.setInstance(this);
  }

  public abstract IEnvironment createEnvironment() throws ErrorException;

  public abstract ILogger getDriverLog();

  public DSMessageSource getMessageSource() {
    return m_msgSrc;
  }

  public Variant getProperty(int in_key) {
    return m_properties.get(in_key);
  }

  public void setProperty(int in_key, Variant in_value) throws ErrorException {
    // Storing null makes getProperty return null, the same as a key that was never set.
    m_properties.put(in_key, in_value);
  }
}
