package com.wellerix.dsi.core.impl;

import com.wellerix.jdbc.core.DSDriver;

/**
 * Holds the one driver of the process; a driver registers itself here when it is created.
 */
public class DSIDriverSingleton {

  /**
   * volatile so a driver set on one thread is seen by getInstance on another; null until a driver
   * registers.
   */
  private static volatile DSDriver s_driver;

  public static DSDriver getInstance() {
    return s_driver;
  }

  public static void setInstance(DSDriver in_driver) {
    s_driver = in_driver;
  }
}
