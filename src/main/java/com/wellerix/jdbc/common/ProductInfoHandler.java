package com.wellerix.jdbc.common;

import com.wellerix.jdbc.core.DSDriver;
import com.wellerix.jdbc.exceptions.CommonJDBCMessageKey;
import com.wellerix.support.exceptions.DiagState;
import com.wellerix.support.exceptions.ErrorException;

/**
 * STAND-IN for the licence check. The licence format and its keys belong to the maker and cannot
 * be had, so this check always refuses: no file, key, setting or date lets it pass.
 */
public class ProductInfoHandler {

  private final String m_licenseFileName;

  private final String m_productName;

  /**
   * The two names are used only as parameters of the error message.
   */
  public ProductInfoHandler(String in_licenseFileName, String in_productName) {
    m_licenseFileName = in_licenseFileName;
    m_productName = in_productName;
  }

  /**
   * Always refuses, with an ErrorException naming the licence file and the product.
   */
  public void validateLicense() throws ErrorException {
    // Every call throws; no file or setting is read.
    throw new ErrorException(DiagState.DIAG_GENERAL_ERROR, DSDriver.JDBC_ERROR,
        CommonJDBCMessageKey.LICENSE_ERR.name(),
        new String[] { m_licenseFileName, m_productName });
  }
}
