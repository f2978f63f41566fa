/*
 * A stored object with a hidden binary secret and an algorithm name; get() only looks up the
 * Database for this class and discards the result.
 */
package com.brasato.bitframe.dao;

import com.brasato.bitframe.annotations.HiddenField;
import com.brasato.bitframe.annotations.SqlFieldType;
import com.brasato.bitframe.dbm.Database;

public class ChainKeySpec extends DatabaseObject {

    @HiddenField
    @SqlFieldType(type = "TINYBLOB", size = "0")
    public byte[] secret;

    @HiddenField
    public String algorithm;

    private ChainKeySpec() {

    }

    public static void get() {

        Database.forType(ChainKeySpec.class);

    }

}
