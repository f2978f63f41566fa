/*
 * String constants for the two yes/no answer values, YES and NO.
 */
package com.brasato.bitframe.bitdoc.staticopts;

public class YesNo {

    public static final String YES = "YES";
    public static final String NO = "NO";
}
