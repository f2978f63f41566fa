/*
 * Change log entry kinds, given both as string constants and as an enum whose values carry the
 * same strings as their id.
 */
package com.brasato.bitframe.bitdoc.staticopts;

public class ChangeLogEntryTypes {

    public static final String ADD = "ADD";
    public static final String EDIT = "EDIT";
    public static final String DELETE = "DELETE";
    public static final String ADD_DOCUMENT = "ADD_DOCUMENT";
    public static final String DELETE_DOCUMENT = "DELETE_DOCUMENT";

    /**
     * Each constant's id is the string constant of the same name above, so either form yields
     * identical stored text.
     */
    public static enum EntryType {
        ADD(ChangeLogEntryTypes.ADD),
        EDIT(ChangeLogEntryTypes.EDIT),
        DELETE(ChangeLogEntryTypes.DELETE),
        ADD_DOCUMENT(ChangeLogEntryTypes.ADD_DOCUMENT),
        DELETE_DOCUMENT(ChangeLogEntryTypes.DELETE_DOCUMENT);

        public final String id;

        private EntryType(String id) {
            this.id = id;
        }
    }
}
