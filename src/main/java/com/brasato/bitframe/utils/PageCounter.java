package com.brasato.bitframe.utils;

import com.brasato.bitframe.dbm.ResultsFilter;

/**
 * Current page, page count and page links of a paged result list
 */
public class PageCounter {

    private final int count;

    private final int currentPage;

    private final int pageCount;

    private final PageUrl pageUrl;

    public PageCounter(Integer count, ResultsFilter filter, PageUrl pageUrl) {
        this.count = count == null ? 0 : count;
        this.pageUrl = pageUrl;
        if (filter.limit == null || filter.limit <= 0) {
            this.currentPage = 1;
            this.pageCount = 1;
        } else {
            int skip = filter.skip == null ? 0 : filter.skip;
            this.currentPage = skip / filter.limit + 1;
            this.pageCount = PagingUtil.numPages(this.count, filter.limit);
        }
    }

    public int getCount() {
        return count;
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
