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

    public <T extends DatabaseObject> LinkedHashMap<Integer, T> docsByFields(Class<T> cls, ResultsFilter filter) {
        Integer skip = filter.skip;
        String limit = filter.limit == null ? null : filter.limit + " OFFSET " + (skip == null ? 0 : skip);
        return query(cls, filter.condition, filter.orderBy, filter.orderDirection, limit, filter.addExtendedFields);
    }

    /**
     * As docsByFields(cls, filter); the extra arguments are not used
     */
    public <T extends DatabaseObject> LinkedHashMap<Integer, T> docsByFields(Class<T> cls, ResultsFilter filter, Object... extra) {
        return docsByFields(cls, filter);
    }

    /**
     * Number of rows the filter selects, without its limit and skip
     */
    public Integer count(String docType, ResultsFilter filter) {
        return countRows(classByDocType(docType), filter.condition, filter.addExtendedFields);
    }
}
