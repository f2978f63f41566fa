package com.brasato.bitframe.utils;

public class PagingUtil {

    public static int numPages(int count, int limit) {
        return (count + limit - 1) / limit;
    }

    /**
     * number of results before the (1-based) page
     */
    public static Integer skip(int page, int limit) {
        return (page - 1) * limit;
    }
}
