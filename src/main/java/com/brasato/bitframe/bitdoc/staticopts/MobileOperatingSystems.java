/*
 * String constants naming the two mobile platforms, ANDROID and IOS.
 */
package com.brasato.bitframe.bitdoc.staticopts;

public class MobileOperatingSystems {

    public static final String ANDROID = "ANDROID";
    public static final String IOS = "IOS";
}
