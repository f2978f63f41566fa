/*
 * String constants for order payment states. Each value is identical to its field name.
 */
package tz.co.bitframe.test.staticopts;

public class OrderStatuses {
    public static final String SUCCESSFUL = "SUCCESSFUL";

    public static final String OPEN = "OPEN";

    public static final String PARTIALLY_PAID = "PARTIALLY_PAID";

    public static final String UNPAID = "UNPAID";
}
