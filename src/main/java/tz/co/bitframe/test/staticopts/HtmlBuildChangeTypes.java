/*
 * String constants for change categories. Each value equals its field name.
 */
package tz.co.bitframe.test.staticopts;

public class HtmlBuildChangeTypes {
    public static final String UI_UX = "UI_UX";

    public static final String FUNCTIONALITY = "FUNCTIONALITY";

    public static final String SEVERAL = "SEVERAL";
}
