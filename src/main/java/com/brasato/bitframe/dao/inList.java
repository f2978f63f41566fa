package com.brasato.bitframe.dao;

import com.brasato.bitframe.annotations.HiddenField;

/**
 * An item of a ListMember, kept in its own table and joined to its owner by docType and docId
 */
public class inList extends DatabaseObject {

    @HiddenField
    public String docType;

    @HiddenField
    public Integer docId;

    @Override
    public boolean inList() {
        return true;
    }
}
