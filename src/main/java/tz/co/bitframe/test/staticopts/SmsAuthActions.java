/*
 * String constants naming SMS authentication actions. Each value is identical to its field name.
 */
package tz.co.bitframe.test.staticopts;

public class SmsAuthActions {
    public static final String LOGIN = "LOGIN";

    public static final String RESET_PASSWORD = "RESET_PASSWORD";

    public static final String VERIFY_MOBILE = "VERIFY_MOBILE";
}
