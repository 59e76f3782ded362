/*
 * Holds the identifiers of a discovery session: the session and schedule ids, the creation time in
 * epoch milliseconds and the cache mode used.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cache.CacheMode;

import java.util.Date;

public class DiscoverySessionInfo {
	public final String sessionId;
	public final String scheduleId;
	public final long created;
	public final CacheMode cacheMode;
	
	public DiscoverySessionInfo(String sessionId, String scheduleId, long created, CacheMode cacheMode) {
		this.sessionId = sessionId;
		this.scheduleId = scheduleId;
		this.created = created;
		this.cacheMode = cacheMode;
	}
	
	@Override
	public boolean equals(Object o) {
		if( this == o ){
			return true;
		}

		if( o == null ){
			return false;
		}

		if( getClass() != o.getClass() ){
			return false;
		}
		
		DiscoverySessionInfo other = (DiscoverySessionInfo) o;
		if( created != other.created ){ return false; }
		if( scheduleId == null ){
			if( other.scheduleId != null ){ return false; }
		} else if( !scheduleId.equals(other.scheduleId) ){ return false; }
		if( sessionId == null ){
			if( other.sessionId != null ){ return false; }
		} else if( !sessionId.equals(other.sessionId) ){ return false; }

		return true;
	}
	
	public CacheMode getCacheMode() {
		return cacheMode;
	}
	
	public long getCreated() {
		return created;
	}
	
	public String getScheduleId() {
		return scheduleId;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit created value into an int by XORing its high and low halves, the same
		// way Long.hashCode does.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result
				+ ((scheduleId == null) ? 0 : scheduleId.hashCode());
		result = prime * result
				+ ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}
	
	@Override
	public String toString() {
		// A null scheduleId is printed as "manual", and the created time is shown as a Date.
		return sessionId + " ("+(scheduleId != null ? scheduleId : "manual")+")"+" (" + new Date(created) + ") (" + cacheMode + ")";
	}
}
