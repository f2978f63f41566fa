/*
 * String constants for the two gender values, MALE and FEMALE.
 */
package com.brasato.bitframe.bitdoc.staticopts;

public class Genders {
    public static final String MALE = "MALE";
    public static final String FEMALE = "FEMALE";
}
