package com.brasato.bitframe.dbm;

import com.brasato.bitframe.dao.DatabaseObject;

import java.util.LinkedHashMap;

/**
 * The MariaDB database of a bitframe console, with filtered queries
 */
public class BitframeDatabase extends Database {

    public BitframeDatabase(String jdbcUrl, String user, String password) {
        super(jdbcUrl, user, password);
    }

    /**
     * The rows the filter selects; the extra arguments are not used
     */
    public <T extends DatabaseObject> LinkedHashMap<Integer, T> docsByFields(Class<T> cls, ResultsFilter filter, Object... extra) {
        Integer skip = filter.skip;
        String limit = filter.limit == null ? null : filter.limit + " OFFSET " + (skip == null ? 0 : skip);
        return query(cls, filter.condition, filter.orderBy, filter.orderDirection, limit, filter.addExtendedFields);
    }

    /**
     * Number of rows the filter selects, without its limit and skip
     */
    public Integer count(String docType, ResultsFilter filter) {
        return countRows(classByDocType(docType), filter.condition, filter.addExtendedFields);
    }
}
