/*
 * Adds to the probe base class a list of configured probe attributes and a lazily built
 * ProbeAttributeHandler, which combines those attributes with the probe's platform and listener.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.pat.PlatformName;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomizableAbstractProbe extends AbstractProbe{
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private List<ProbeAttribute> probeAttributes;
	private transient ProbeAttributeHandler possibleAttributesHandler;

	/**
	 * Stores a copy of the list; set the attributes before the handler is first built, because the
	 * handler is cached once built.
	 */
	public void setProbeAttributes(List<ProbeAttribute> probeAttributes) {
		this.probeAttributes = probeAttributes != null ? new ArrayList<>(probeAttributes) : null;
	}
	
	/**
	 * Synchronized so that concurrent callers build one handler; an unrecognised platform name or
	 * an exception returns null, and the next call tries to build it again.
	 */
	protected synchronized ProbeAttributeHandler getPossibleAttributesHandler(){
		if( possibleAttributesHandler != null ){
			return possibleAttributesHandler;
		}
		try {
			PlatformName platform = PlatformName.fromPlatformName(getPlatformName());
			if( platform != null ){
				possibleAttributesHandler = new ProbeAttributeHandler(platform, probeAttributes, listener);
				return possibleAttributesHandler;
			}
			log.warn("Platform '" + getPlatformName() + "' not a valid platform");
		} catch (Exception e) {
			log.error("Failed to get possible attributes handled", e);
		}			
		return null;
	}
}
