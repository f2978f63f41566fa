/*
 * A map of list items that keeps insertion order; add() keys the items 0, -1, -2 and so on by
 * their negated current size.
 */
package com.brasato.bitframe.dao;

import java.util.LinkedHashMap;

public class ListMember extends LinkedHashMap<Integer, inList> {

    public void add(inList listItem) {
        this.put(-this.size(), listItem);
    }

}
