package com.brasato.bitframe.dbm;

import com.brasato.bitframe.dao.DatabaseObject;

public class ResultsFilter {

    public SQLQueryCondition condition;

    public String orderBy = "dateAdded";

    public String orderDirection = "desc";

    /**
     * the order field as the request named it (before qualifying it)
     */
    public String simpleOrderBy;

    /**
     * null means no limit
     */
    public Integer limit;

    public Integer skip;

    /**
     * join the tables of linked fields
     */
    public boolean addExtendedFields = false;

    public static ResultsFilter defaultFilter() {
        return new ResultsFilter();
    }

    /**
     * a filter ordered as the class orders its documents
     */
    public static ResultsFilter defaultFilter(Class cls) {
        ResultsFilter filter = new ResultsFilter();
        try {
            DatabaseObject doc = (DatabaseObject) cls.getDeclaredConstructor().newInstance();
            filter.orderBy = doc.orderByField();
            filter.orderDirection = doc.orderDirection();
        } catch (Exception e) {
        }
        return filter;
    }
}
