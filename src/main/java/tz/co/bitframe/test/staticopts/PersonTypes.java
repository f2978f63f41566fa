/*
 * String constants for kinds of person or organization. Every value equals its field name, so they
 * compare as plain strings.
 */
package tz.co.bitframe.test.staticopts;

public class PersonTypes {
    public static final String INDIVIDUAL = "INDIVIDUAL";

    public static final String COMPANY = "COMPANY";

    public static final String PARTNERSHIP = "PARTNERSHIP";

    public static final String SOLE_PROPRIETOR = "SOLE_PROPRIETOR";

    public static final String NGO = "NGO";
}
