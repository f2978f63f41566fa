/*
 * Holds the MAIN department id and an enum that pairs it with a display title.
 */
package tz.co.bitframe.test.staticopts;

public class Departments {
    public static final String MAIN = "MAIN";

    public static enum Department {
        /**
         * Reuses the string constant, so Department.MAIN.id always equals Departments.MAIN.
         */
        MAIN(Departments.MAIN, "Main");

        public final String id;
        public final String title;

        Department(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }
}
