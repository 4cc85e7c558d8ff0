/*
 * Pairs one page of entities with its paging data, so a query result and its totals travel
 * together. Both fields start non-null: an empty ArrayList and a default PagenateSupport of page
 * 1, size 10 and a total of 0.
 */
package com.brimeno.core.client.module.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 把分页实体放进列表里传递
 *
 */
public class PagenateList implements Serializable {

    private List entityList = new ArrayList();
    
    private PagenateSupport pageSupport = new PagenateSupport();

    
    public List getEntityList() {
        return entityList;
    }

    public PagenateSupport getPageSupport() {
        return pageSupport;
    }

    public void setEntityList(List entityList) {
        this.entityList = entityList;
    }

    public void setPageSupport(PagenateSupport pageSupport) {
        this.pageSupport = pageSupport;
    }
}
