/*
 * Describes one page of a query as a 1-based page number and a page size, and derives row
 * positions from them. getStart is the 1-based first row, getEnd the last row, getOffset the
 * 0-based first row and getLimit the size. maxPageSize is only stored; no method here uses it to
 * bound pageSize.
 */
package com.brimeno.core.client.module.vo;

import java.io.Serializable;

/**
 * 分页信息
 */
public class PagenateInfo implements Serializable {

    /**
     * 分页步长
     */
    private int pageSize;
    /**
     * 分页起始位
     */
    private int pageNo;
    /**
     * 最大分页步长
     */
    private int maxPageSize;

    /**
     * Defaults to the first page of 10 rows: start 1, end 10, offset 0.
     */
    public PagenateInfo() {
        this(1, 10);
    }

    public PagenateInfo(int pageNo, int pageSize) {
        super();
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    /**
     * Compares page number and size only, so two instances with different maxPageSize are equal;
     * hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PagenateInfo other = (PagenateInfo) obj;
        if (pageNo != other.pageNo)
            return false;
        if (pageSize != other.pageSize)
            return false;
        return true;
    }

    /**
     * Last row of the page, 1-based: page 3 of size 10 ends at 21 + 10 - 1 = 30.
     */
    public int getEnd() {
        return this.getStart() + pageSize - 1;
    }

    public int getLimit() {
        return pageSize;
    }

    public int getMaxPageSize() {
        return maxPageSize;
    }

    /**
     * 0-based form of getStart for offset/limit style queries: page 3 of size 10 gives 20.
     */
    public int getOffset() {
        return this.getStart() - 1;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * With pageNo 3 and pageSize 10: (3 - 1) * 10 + 1 = 21. A pageNo of 0 or less gives a start at
     * or below 1 - pageSize.
     */
    public int getStart() {
        return (((pageNo - 1) * pageSize) + 1);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + pageNo;
        result = prime * result + pageSize;
        return result;
    }

    public void setMaxPageSize(int maxPageSize) {
        this.maxPageSize = maxPageSize;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
