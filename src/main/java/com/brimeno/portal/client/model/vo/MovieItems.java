/*
 * Pairs a raw list of items with paging information. Both constructors start with an empty
 * ArrayList and a new PagenateSupport; the second also passes a non-null PagenateInfo to it.
 */
package com.brimeno.portal.client.model.vo;

import com.brimeno.core.client.module.vo.PagenateInfo;
import com.brimeno.core.client.module.vo.PagenateSupport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MovieItems implements Serializable
{
	private static final long serialVersionUID = 892747927670686823L;
	
	private List items; //电影列表
	private PagenateSupport pagenate = new PagenateSupport(); //索引信息

	public MovieItems()
	{
		items = new ArrayList();
	}
	
	public MovieItems(PagenateInfo pageInfo)
	{
		items = new ArrayList();
		// A null pageInfo is skipped, which leaves the default PagenateSupport untouched;
		// SetPageInfo below makes no such check.
		if (pageInfo != null)
		{
			pagenate.setPagenateInfo(pageInfo);
		}
	}

	public void SetPageInfo(PagenateInfo pageInfo)
	{
		pagenate.setPagenateInfo(pageInfo);
	}
	
	public List getItems()
	{
		return this.items;
	}
	
	public PagenateSupport getPagenate()
	{
		return this.pagenate;
	}
	
	public void setItems(List items)
	{
		this.items = items;
	}
	
	public void setPagenate(PagenateSupport pagenate)
	{
		this.pagenate = pagenate;
	}
}
