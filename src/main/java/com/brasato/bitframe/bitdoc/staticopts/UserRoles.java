/*
 * Role identifiers as plain strings, plus an enum that ties each role to the same string.
 */
package com.brasato.bitframe.bitdoc.staticopts;

public class UserRoles {

    public static final String DATA_ENTRY = "DATA_ENTRY";
    public static final String APPROVAL = "APPROVAL";

    public static enum Role {
        DATA_ENTRY(UserRoles.DATA_ENTRY) {

        },
        APPROVAL(UserRoles.APPROVAL) {

        };

        /**
         * Holds the role's string; for example, APPROVAL.id is "APPROVAL".
         */
        public final String id;

        private Role(String id) {
            this.id = id;
        }

    }
}
