/*
 * String constants for the ACTIVE and DISABLED product states, each matching its name.
 */
package tz.co.bitframe.test.staticopts;

public class ProductStatuses {
    public static final String ACTIVE = "ACTIVE";

    public static final String DISABLED = "DISABLED";
}
