/*
 * Server versions the driver tells apart, in ascending order; parseServerVersion maps version
 * strings onto them, and capability checks switch over them.
 */
package com.wellerix.impala.core;

import com.wellerix.hivecommon.IServerVersion;

/**
 * Defines Impala version
 */
public enum ImpalaJDBCServerVersion implements IServerVersion {
    Im_1_0_1,
    Im_1_1_1,
    Im_1_2_0,
    Im_1_2_1,
    Im_1_2_2,
    Im_1_2_3,
    Im_1_2_4,
    Im_1_3_0,
    Im_1_3_1,
    Im_1_4_0,
    Im_1_4_3,
    Im_2_0_0,
    Im_2_0_1,
    Im_2_1_0,
    Im_2_2_0,
    Im_2_3_0,
    Im_2_4_0,
    /**
     * Also returned for versions 2.5 and above, majors above 2, and strings whose major or minor
     * part is not a number.
     */
    Im_2_5_0;
}
