/*
 * String constants for vehicle body types. Each value equals its field name, so values compare as
 * plain strings.
 */
package tz.co.bitframe.test.staticopts;

public class BodyTypes {
    public static final String ESTATE = "ESTATE";

    public static final String HATCHBACK = "HATCHBACK";

    public static final String STATION_WAGON = "STATION_WAGON";

    public static final String SEDAN = "SEDAN";

    public static final String SUV = "SUV";
}
