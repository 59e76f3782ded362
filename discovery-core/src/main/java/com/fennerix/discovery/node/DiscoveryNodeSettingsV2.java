/*
 * Extends node settings with a free-form map keyed by string. The constructor copies the map and
 * replaces null with an empty map. setting and probeAttributes return new instances rather than
 * mutating this one, and getCacheRetentionDays reads one known key.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.pat.ProbeAttribute;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DiscoveryNodeSettingsV2 extends DiscoveryNodeSettings{

	public static final String CACHE_RETENTION_DAYS = "cacheRetentionDays";

	private Map<String,Object> settings = new HashMap<>();

	public DiscoveryNodeSettingsV2(Set<ProbeAttribute> probeAttributes, Map<String,Object> settings){
		super(probeAttributes);
		this.settings = settings!=null? new HashMap<>(settings) : new HashMap<>();
	}


	public Long getCacheRetentionDays(){
		if (settings==null)
			return null;
		// Any Number type is accepted and narrowed with longValue, so Integer 30 gives 30L and
		// Double 7.9 gives 7L. An absent key or a non-number value such as the String "30" gives
		// null.
		if( settings.get(CACHE_RETENTION_DAYS) instanceof Number) {
			return ((Number) settings.get(CACHE_RETENTION_DAYS)).longValue();
		} else {
			return null;
		}
	}

	public Map<String,Object> getSettings(){
		return this.settings;
	}

	@Override
	public DiscoveryNodeSettingsV2 probeAttributes( Set<ProbeAttribute> probeAttributes ){
		return new DiscoveryNodeSettingsV2( probeAttributes, settings );
	}

	/**
	 * The map is copied first so this instance is unchanged. A null value removes the key, so
	 * setting(key, null) clears an entry.
	 */
	public DiscoveryNodeSettingsV2 setting( String key, Object value ){
		Map<String,Object> settings = new HashMap<>( this.settings );
		if( value!=null ){
			settings.put(key,value);
		} else {
			settings.remove(key);
		}
		return new DiscoveryNodeSettingsV2( getProbeAttributes(), settings);
	}

	@Override
	public String toString() {
		return super.toString()+", settings: "+settings;
	}
}
