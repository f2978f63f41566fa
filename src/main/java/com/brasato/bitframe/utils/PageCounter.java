/*
 * Derives the 1-based current page from the filter's skip and limit and the page count from the
 * result count, then builds page links by adding a page parameter to copies of the given PageUrl,
 * leaving that PageUrl unchanged.
 */
package com.brasato.bitframe.utils;

import com.brasato.bitframe.dbm.ResultsFilter;

/**
 * Current page, page count and page links of a result list paged by the filter's limit
 */
public class PageCounter {

    private final int currentPage;

    private final int pageCount;

    private final PageUrl pageUrl;

    public PageCounter(Integer count, ResultsFilter filter, PageUrl pageUrl) {
        this.pageUrl = pageUrl;
        // A null skip counts as 0, so skip 40 with limit 20 gives page 3 and no skip gives page 1;
        // a limit of 0 throws.
        this.currentPage = (filter.skip == null ? 0 : filter.skip) / filter.limit + 1;
        this.pageCount = PagingUtil.numPages(count, filter.limit);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getUrl(int page) {
        return pageUrl.plusParam("page", String.valueOf(page)).relUrl();
    }

    public String getPreviousUrl() {
        return currentPage > 1 ? getUrl(currentPage - 1) : null;
    }

    public String getNextUrl() {
        return currentPage < pageCount ? getUrl(currentPage + 1) : null;
    }
}
