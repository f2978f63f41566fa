/*
 * String constants for mobile platforms, each equal to its field name.
 */
package tz.co.bitframe.test.staticopts;

public class MobileOperatingSystems {
    public static final String ANDROID = "ANDROID";

    public static final String IOS = "IOS";
}
