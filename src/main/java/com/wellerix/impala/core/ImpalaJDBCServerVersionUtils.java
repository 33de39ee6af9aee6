package com.wellerix.impala.core;

import com.wellerix.hivecommon.AuthMech;
import com.wellerix.hivecommon.HiveCommonJDBC;
import com.wellerix.hivecommon.HiveJDBCSettings;
import com.wellerix.hivecommon.IServerVersion;
import com.wellerix.hivecommon.IServerVersionUtils;
import com.wellerix.hivecommon.TransportMode;

/**
 * Provides utility functions for use by parsing and generator functions to make decisions
 * based on the version of the server it is dealing with
 */
public class ImpalaJDBCServerVersionUtils implements IServerVersionUtils {

  /*
   * (non-Javadoc)
   * @see com.wellerix.hivecommon.IServerVersionUtils#parseServerVersion(java.lang.String)
   */
  @Override
  public IServerVersion parseServerVersion(String version) {
    // Any parse failure in major or minor, including a null version, is caught below and maps to
    // Im_2_5_0, not to the Im_1_0_1 fallback.
    try {
      // Drop everything from the first dash on
      int posDash = version.indexOf('-');
      if (-1 != posDash) {
        // Any suffix after the first dash is removed, e.g. "2.3.0-cdh" becomes "2.3.0".
        version = version.substring(0, posDash);
      }

      int major = 0;
      int minor = 0;
      int patch = 0;
      // split never returns an empty array for a non-empty string, so the else branch below is
      // reached only in edge cases such as "" or ".".
      String[] versions = version.split("\\.");

      // Extract the first version component (major).
      if (versions.length >= 1) {
        major = new Integer(versions[0]);
      } else {
        // Default to 1.0.1 if unable to parse the version.
        return ImpalaJDBCServerVersion.Im_1_0_1;
      }

      // Extract the second version component (minor); if not present, minor is zero.
      if (versions.length >= 2) {
        minor = new Integer(versions[1]);
      }

      // Extract the third version component (patch); if not present, patch is zero.
      if (versions.length >= 3) {
        try {
          // A non-numeric patch such as "0rc1" is treated as 0 rather than falling through to the
          // Im_2_5_0 default.
          patch = new Integer(versions[2]);
        } catch (NumberFormatException e) {
           // swallow the exception here
           patch = 0;
        }
      }

      // Compute the version value.
      if (1 == major) {
        if (0 == minor) {
          return ImpalaJDBCServerVersion.Im_1_0_1;
        } else if (1 == minor) {
          return ImpalaJDBCServerVersion.Im_1_1_1;
        } else if (2 == minor) {
          if (0 == patch) {
            return ImpalaJDBCServerVersion.Im_1_2_0;
          } else if (1 == patch) {
            return ImpalaJDBCServerVersion.Im_1_2_1;
          } else if (2 == patch) {
            return ImpalaJDBCServerVersion.Im_1_2_2;
          } else if (3 == patch) {
            return ImpalaJDBCServerVersion.Im_1_2_3;
          } else if (4 <= patch) {
            // Any 1.2 patch of 4 or more maps to Im_1_2_4.
            return ImpalaJDBCServerVersion.Im_1_2_4;
          }
        } else if (3 == minor) {
          if (0 == patch) {
            return ImpalaJDBCServerVersion.Im_1_3_0;
          } else if (1 <= patch) {
            return ImpalaJDBCServerVersion.Im_1_3_1;
          }
        } else if (4 == minor) {
          // For 1.4, patches 0 through 2 map to Im_1_4_0 and 3 or more map to Im_1_4_3.
          if (3 > patch) {
            return ImpalaJDBCServerVersion.Im_1_4_0;
          } else if (3 <= patch) {
            return ImpalaJDBCServerVersion.Im_1_4_3;
          }
        } else {
          // A 1.x minor of 5 or more, and also a negative minor, maps to Im_1_4_3.
          return ImpalaJDBCServerVersion.Im_1_4_3;
        }
      } else if (2 == major) {
        if (0 == minor) {
          // A negative patch matches neither branch and falls through to Im_1_0_1.
          if (0 == patch) {
            return ImpalaJDBCServerVersion.Im_2_0_0;
          } else if (1 <= patch) {
            return ImpalaJDBCServerVersion.Im_2_0_1;
          }
        } else if (1 == minor) {
          // Every 2.1 patch maps to Im_2_1_0.
          return ImpalaJDBCServerVersion.Im_2_1_0;
        } else {
          if (2 == minor) {
            return ImpalaJDBCServerVersion.Im_2_2_0;
          } else if (3 == minor) {
            return ImpalaJDBCServerVersion.Im_2_3_0;
          } else if (4 == minor) {
            return ImpalaJDBCServerVersion.Im_2_4_0;
          } else {
            // This is for version 2.5.0 and above
            return ImpalaJDBCServerVersion.Im_2_5_0;
          }
        }
      } else {
        // This is for 3.0.0 and above
        if (2 < major) {
          // Any major of 3 or more maps to the newest known constant.
          return ImpalaJDBCServerVersion.Im_2_5_0;
        }
      }
    } catch (Exception e) {
        // Default to 2.5.0 if we could not convert the version string to ints.
        return ImpalaJDBCServerVersion.Im_2_5_0;
    }

    // Default to 1.0.1 for any version not matched above.
    return ImpalaJDBCServerVersion.Im_1_0_1;
  }

  /*
   * This function resolves the default authentication mechanism given a server
   * version by examining the default transport mode.
   */
  @Override
  public AuthMech resolveDefaultAuthMech(HiveJDBCSettings settings) {
    // Default auth mechs:
    // transport mode = sasl    => sasl-plain-uid
    // otherwise                => no-auth

    if (TransportMode.SASL == settings.m_transportMode) {
      // Auth mech follows the transport mode: SASL gives SASL_PLAIN_UID and anything else gives
      // NOAUTH.
      return AuthMech.SASL_PLAIN_UID;
    } else {
      // default to no-auth.
      return AuthMech.NOAUTH;
    }
  }

  /*
   * Returns default transport mode.
   */
  @Override
  public TransportMode resolveDefaultTransportMode() {
    return TransportMode.BINARY;
  }

  /*
   * Checks if the driver is connecting to server with HTTP Transport mode.
   */
  @Override
  public boolean supportsHttpTransportMode(IServerVersion version) {
    // Impala does not support HTTP transport mode
    return false;
  }

  /*
   * Checks if the driver is connecting to server that supports DESCRIBE TABLE properly (populates operation handles for DDL).
   */
  @Override
  public boolean supportsDescribeTable(IServerVersion version) {
    return true;
  }

  /*
   * Support V3 protocol
   */
  @Override
  public boolean supportsV3Protocol(IServerVersion version) {
    return false;
  }


  /*
   * Support v6 protocol
   */
  @Override
  public boolean supportsV6Protocol(IServerVersion version) {

    // check if the protocol is V6
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      // Only the 2.x constants use the V6 protocol; every 1.x version falls to false.
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
        return true;
      default:
    }

    return false;
  }

  /*
   * Checks if Impala server supports asynchronous operations or not
   */
  @Override
  public boolean supportsAsynchronousOperations(IServerVersion version) {
    // Asynchronous operations are supported for every version.
    return true;
  }

  /*
   * Support char length(currently GetTypeInfo)
   */
  @Override
  public boolean supportsCharLength(IServerVersion version) {
    // Char length support starts at 2.x.
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      // The same 2.x-only list is reused by needsColumnTypeCastForInsert below.
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
        return true;
      default:
    }

    return false;
  }

  /*
   * Support varchar length(currently GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsVarcharLength(IServerVersion version) {
    // Varchar length support starts at Impala 2.0.0
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
        return true;
      default:
    }

    return false;
  }

  /*
   * Checks if the server supports Decimal precision and scale(GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsDecimalPrecisionAndScale(IServerVersion version) {
    // Decimal precision and scale support starts at Impala 1.4
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      // Decimal precision and scale are reported from 1.4.0 onward, the same versions as
      // supportsTypeDecimal.
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
      // 1.4.x
      case Im_1_4_0:
      case Im_1_4_3:
        return true;
      default:
    }
    return false;
  }

  /*
   * Type BINARY support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsTypeBinary(IServerVersion version) {
    // Impala does not support BINARY.
    return false;
  }

  /*
   * Type CHAR support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsTypeChar(IServerVersion version) {
    // Impala CHAR support starts at Impala 2.0.0
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
        return true;
      default:
    }

    return false;
  }

  /*
   * Type DATE support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsTypeDate(IServerVersion version) {
    // DATE is not reported as supported for any version.
    return false;
  }

  /*
   * Type DECIMAL support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsTypeDecimal(IServerVersion version) {
    // Impala decimal support starts at Impala 1.4
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
      // 1.4.x
      case Im_1_4_0:
      case Im_1_4_3:
        return true;
      default:
    }

    return false;
  }

  /*
   * Type REAL support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportSTypeReal(IServerVersion version) {
    // Impala real support starts at Impala 1.2.4, 1.3.x
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      // REAL is reported for 1.2.4 and later, so 1.0.1 through 1.2.3 are excluded.
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
      // 1.4.x
      case Im_1_4_0:
      case Im_1_4_3:
      //1.2.4
      case Im_1_2_4:
      //1.3.x
      case Im_1_3_0:
      case Im_1_3_1:
        return true;
      default:
    }

    return false;
  }

  /*
   * Type TIMESTAMP support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsTypeTimestamp(IServerVersion version) {
    // TIMESTAMP is supported for every version.
    return true;
  }

  /*
   * Type VARCHAR support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsTypeVarchar(IServerVersion version) {
    // Impala VARCHAR support starts at Impala 2.0.0
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_0_0:
      case Im_2_0_1:
      case Im_2_1_0:
      case Im_2_2_0:
      case Im_2_3_0:
      case Im_2_4_0:
      case Im_2_5_0:
        return true;
      default:
    }

    return false;
  }

  /*
   * Nested data type support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsNestedDataTypes(IServerVersion version) {
    // Impala nested data types support starts at Impala 2.3.x
    switch ((ImpalaJDBCServerVersion)version) {
      // 2.x
      case Im_2_3_0:
      // Nested types are reported only for 2.3.0, 2.4.0 and 2.5.0.
      case Im_2_4_0:
      case Im_2_5_0:
        return true;
      default:
    }

    return false;
  }

  /*
   * Union data type support (GetTypeInfo and DESCRIBE answers)
   */
  @Override
  public boolean supportsUnionDataTypes(IServerVersion version) {
    return false;
  }

  /*
   * WHERE clause using expressions(e.g.:"column BETWEEN 1 AND 8+1").
   */
  @Override
  public boolean supportsDMLstatement(IServerVersion version) {
    return false;
  }

  /*
   * HiveQL default outer join.
   * "SELECT * FROM (T1 LEFT OUTER JOIN SELECT * FROM (T2 RIGHT OUTER JOIN T3 ) let_alias ON true) right_alias;"
   */
  @Override
  public boolean hqlSupportsDefaultOuterJoin(IServerVersion version) {
    return false;
  }

  /*
   * Backtick-quoted aliases in JOIN and ORDER BY clauses.
   * SELECT `_o0` FROM (...) AS `_t` WHERE true ORDER BY `_o0`
   */
  @Override
  public String supportsBackTickedAliases(IServerVersion version, String alias) {
    // Aliases are always quoted with back ticks.
    return "`" + alias + "`";
  }

  /*
   * SMALLINT column is not decoded properly in GetTypeInfo metadata
   */
  @Override
  public boolean supportI16BufferForSmallInt(IServerVersion version) {
    return true;
  }

  /*
   * push down catalog filter
   */
  @Override
  public boolean supportPushdownCatalogFilter(IServerVersion version) {
    // Catalog filter pushdown is disabled for versions up to 1.2.4.
    switch ((ImpalaJDBCServerVersion)version) {
      // Pushdown is off for 1.2.4 and everything older; the default branch enables it for every
      // other constant, including any constant added later.
      case Im_1_2_4:
      case Im_1_0_1:
      case Im_1_1_1:
      case Im_1_2_0:
      case Im_1_2_1:
      case Im_1_2_2:
      case Im_1_2_3:
        return false;
      default:
        return true;
    }
  }

  /*
   * Aliasing in scalar functions
   * SELECT `LOWER('ABCD') AS computed_0` FROM (SELECT 1) AS `_t_0`;
   */
  @Override
  public boolean supportsAliasingInScalarFun(IServerVersion version) {
    return true;
  }

  /*
   * GetColumns API support.
   */
  @Override
  public boolean supportsGetColumnsAPI(IServerVersion version) {
    return false;
  }

  /*
   * Query comment hints
   */
  @Override
  public boolean supportsQueryCommentHints(IServerVersion version) {
    // Versions of the Impala 1.x lines do not support comment hints.
    switch((ImpalaJDBCServerVersion)version) {
      // Impala 1.4
      case Im_1_4_0:
      // Comment hints are reported false for all 1.x constants and true for all 2.x, since the
      // default falls through to true.
      case Im_1_4_3:
      // Impala 1.2
      case Im_1_2_4:
      // Impala 1.3
      case Im_1_3_0:
      case Im_1_3_1:
      // Impala 1.0
      case Im_1_0_1:
      // Impala 1.1
      case Im_1_1_1:
      // Impala 1.2
      case Im_1_2_0:
      case Im_1_2_1:
      case Im_1_2_2:
      case Im_1_2_3:
        return false;
      default:
    }
    return true;
  }

  /*
   * Special case handling of simple query followed by SELECT *
   */
  @Override
  public boolean isDisableLimitZeroForSimpleQuery() {
      return true;
  }

  /*
   * Versions up to 1.3.0 can report NULL type in metadata.
   */
  @Override
  public boolean hasIssueWithNullTypeMetadata(IServerVersion version) {

    // Im_1_3_1 is not listed, so only versions up to 1.3.0 are flagged.
    switch ((ImpalaJDBCServerVersion)version) {
      case Im_1_2_4:
      case Im_1_0_1:
      case Im_1_1_1:
      case Im_1_2_0:
      case Im_1_2_1:
      case Im_1_2_2:
      case Im_1_2_3:
      case Im_1_3_0:
        return true;
      default:
    }

    return false;
  }

  @Override
  public boolean hasIssueWithNullTypeData(IServerVersion version) {

    switch ((ImpalaJDBCServerVersion)version) {
      // Only 2.0.0 and 2.0.1 are flagged for the NULL type data issue.
      case Im_2_0_0:
      case Im_2_0_1:
        return true;
      default:
    }
    return false;
  }

  // GetSchemas API is supported.
  @Override
  public boolean supportsGetSchemasAPI(IServerVersion version) {

    return true;
  }

  @Override
  public boolean supportsGetTablesAPI(IServerVersion version) {
      return true;
  }

  /*
   * Whether extra type cast is needed to correctly parse metadata from Impala results
   */
  @Override
  public boolean needsColumnTypeCastForInsert(IServerVersion version) {
      // The cast requirement is tied to the same version set as char length support, which is 2.x
      // only.
      return supportsCharLength(version);
  }

  // Insert optimization is needed for every version.
  @Override
  public boolean needsInsertOptimization(IServerVersion version) {
    return true;
  }

  /*
   * Impala does not return complex types in result sets.
   */
  @Override
  public boolean supportsComplexTypesInResults() {
    return false;
  }

  /*
   * Impala folds aliases to lower case.
   */
  @Override
  public boolean preservesAliasCase(HiveJDBCSettings settings) {
    return false;
  }

  /*
   * The Impala connection reads transportMode, never UseSasl.
   */
  @Override
  public boolean usesTransportMode() {
    return true;
  }

  @Override
  public int getTableNameColIndex(IServerVersion version) {
    return HiveCommonJDBC.DEFAULT_TABLE_NAME_COL_INDEX;
  }

  @Override
  public int getIsTemporaryColIndex(IServerVersion version) {
    return HiveCommonJDBC.DEFAULT_ISTEMPORARY_COL_INDEX;
  }

  /*
   * Impala has no time-only values.
   */
  @Override
  public boolean supportsTimeOnlyTimestamp(IServerVersion version) {
    return false;
  }

  /*
   * Impala has no DATE type, so no date-only values.
   */
  @Override
  public boolean supportsDateOnlyTimestamp(IServerVersion version) {
    return false;
  }
}
