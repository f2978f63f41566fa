/*
 * String constants for the PRODUCTION and STAGING statuses, each matching its name.
 */
package tz.co.bitframe.test.staticopts;

public class MyBimaStatuses {
    public static final String PRODUCTION = "PRODUCTION";

    public static final String STAGING = "STAGING";
}
