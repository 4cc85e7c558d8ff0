/*
 * Adds a total row count to a PagenateInfo and derives the page count from the two.
 */
package com.brimeno.core.client.module.vo;

import java.io.Serializable;

public class PagenateSupport implements Serializable {

    private int totalCount = 0;
    private PagenateInfo pagenateInfo = new PagenateInfo();

    /**
     * Rounds up: 25 rows at size 10 give ceil(2.5) = 3 pages, and 0 rows give 0. With size 0 the
     * double division does not throw; a positive total gives infinity, which the cast turns into
     * Integer.MAX_VALUE.
     */
    public int getPageCount() {
        return (int) (Math.ceil(totalCount * 1.0 / getPageSize()));
    }

    public int getPageNo() {
        return pagenateInfo.getPageNo();
    }

    public int getPageSize() {
        return pagenateInfo.getPageSize();
    }

    public PagenateInfo getPagenateInfo() {
        return pagenateInfo;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setPagenateInfo(PagenateInfo pagenateInfo) {
        this.pagenateInfo = pagenateInfo;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

}
