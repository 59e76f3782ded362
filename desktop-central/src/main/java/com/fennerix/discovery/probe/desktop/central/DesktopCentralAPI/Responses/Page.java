/*
 * Base for paged replies. The three counters are boxed, so an absent key stays null, and each
 * getter reports it as -1. Each subclass binds its own array key and returns it from getValues.
 */
package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class Page<R> {
	
	@JsonProperty("total") private Integer total;
	@JsonProperty("limit") private Integer limit;
	@JsonProperty("page") private Integer page;	
	
	public int getTotal() {
		if(total != null) return total;
		return -1;
	}
	
	public int getLimit() {
		if(limit != null) return limit;
		return -1;
	}
	
	public int getPage() {
		if(page != null) return page;
		return -1;
	}
	
	/**
	 * Each subclass returns its bound array here, which is null if the reply lacked that key.
	 */
	public abstract R[] getValues();
	
	

}
