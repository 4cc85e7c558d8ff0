/*
 * Holds either the found MovieItems or an error message in public fields, and is marked
 * Serializable.
 */
package com.brimeno.zzplayer.vo;

import com.brimeno.portal.client.model.vo.MovieItems;

import java.io.Serializable;

public class SearchResult implements Serializable {
    public MovieItems items;
    public String error;
}
