/*
 * Empty public class that declares no fields, constructors or methods.
 */
package tz.co.bitframe.test.staticopts;

public class OptsUtil {
}
