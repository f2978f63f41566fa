/*
 * String constants naming the two marital status values, SINGLE and MARRIED.
 */
package com.brasato.bitframe.bitdoc.staticopts;

public class MaritalStatuses {

    public static final String SINGLE = "SINGLE";
    public static final String MARRIED = "MARRIED";
}
