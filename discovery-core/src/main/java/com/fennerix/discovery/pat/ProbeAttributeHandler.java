/*
 * Collects, per platform, which probe attributes a device exposes and which ones the configured
 * list asks to read. Callers report each attribute with a reader, and reportAvailableAttribute
 * tries the reader once for every AttributeType. It records the types that give a non-null value
 * along with a shortened example, and keeps only the first report for each attribute.
 * reportAvailableAttributes later hands the whole map to the listener and logs any failure.
 * getProbeAttributesToRead filters the configured list by target and location.
 */
package com.fennerix.discovery.pat;

import com.fennerix.discovery.listeners.ExtendedProbeListener;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ProbeAttributeHandler {
	private final PlatformName platformName;
	private final ExtendedProbeListener listener;
	private final List<ProbeAttribute> probeAttributesToRead;
	/**
	 * A key that is already present is skipped in reportAvailableAttribute, so the first report
	 * for an equal attribute is the one kept.
	 */
	private final Map<ProbeAttribute, ProbeAttributeInfo> probeAttributesAvailable = new HashMap<ProbeAttribute, ProbeAttributeInfo>();
	
	public ProbeAttributeHandler(final PlatformName platformName, final List<ProbeAttribute> probeAttributesToRead, final ExtendedProbeListener listener) {
		this.platformName = platformName;
		this.probeAttributesToRead = probeAttributesToRead;
		this.listener = listener;
	}

	public void reportAvailableAttribute(final ProbeAttributeTarget probeAttributeTarget, final String attributeName, final AttributeReader reader, final String attributeContext) {
		reportAvailableAttribute(probeAttributeTarget,  null, attributeName, reader, attributeContext);
	}
	
	public void reportAvailableAttribute(final ProbeAttributeTarget probeAttributeTarget, final List<String> location, final String attributeName, final AttributeReader reader, final String attributeContext) {
		final ProbeAttribute attribute = new ProbeAttribute(platformName, probeAttributeTarget, location, attributeName, null);
		if(probeAttributesAvailable.containsKey(attribute)) {
			return;
		}

		final Set<AttributeType> possibleTypes = new LinkedHashSet<AttributeType>();
		Object example = null;
		// Every type is tried in enum order, and each non-null result marks that type as possible.
		// The example is the first non-null result, but a STRING_LIST result replaces it whenever
		// one is found.
		for(final AttributeType attributeType : AttributeType.values()) {
			Object attribResult = reader.readAttribute(attributeType);
			if(attribResult != null) {
				possibleTypes.add(attributeType);
				if(example == null || attributeType == AttributeType.STRING_LIST) {
					example = attribResult;
				}
			}
		}
		
		// If no type yields a value, nothing is stored, so a later report of the same attribute
		// can still add it.
		if(!possibleTypes.isEmpty()) {
			// Collections are cut to their first 4 elements in a copy, leaving the reader's own
			// collection untouched. The cast assumes String elements.
			if(example instanceof Collection<?>) {
				Collection<String> values = new ArrayList<String>((Collection<String>) example);
				// Example: with 6 elements, i runs from 0 to 5 and the elements seen at i 4 and 5
				// are removed, leaving 4.
				if(values.size() > 4) {
					int i = 0;
					for(Iterator<?> it = values.iterator(); it.hasNext();) {
						it.next(); // The iterator must be advanced before remove() may be called
						if(i++ >= 4) {
							it.remove();
						}
					}
					example = values;
				}
			}
			
			if(example instanceof String) {
				final String value = (String) example;
				// Example: a 300-character string becomes its first 256 characters, while strings
				// of 256 or fewer are kept whole.
				if(value.length() > 256) {
					example = value.substring(0, 256);
				}
			}
			
			probeAttributesAvailable.put(attribute, new ProbeAttributeInfo(example, possibleTypes, attributeContext));
		}
	}
	
	public void reportAvailableAttributes() {
		try {
			// Nothing is sent when no attribute was recorded or no listener was given. The
			// listener receives the handler's own map, and any exception it throws is logged with
			// the platform name and not rethrown.
			if(probeAttributesAvailable != null && !probeAttributesAvailable.isEmpty() && listener != null) {
				listener.availableProbeAttributes(probeAttributesAvailable);
			}
		} catch(Exception e) {
			LoggerFactory
					.getLogger(getClass())
					.error("Failed to report possible attributes for "
							+ platformName, e);
		}
	}
	
	public List<ProbeAttribute> getProbeAttributesToRead(final ProbeAttributeTarget probeAttributeTarget) {
		return getProbeAttributesToRead(probeAttributeTarget, null);
	}
	
	/**
	 * Returns an empty list when no list was configured. Otherwise it returns, in configured
	 * order, the attributes whose target equals the given one (a null target matches only null)
	 * and whose matchesLocation accepts the location.
	 */
	public List<ProbeAttribute> getProbeAttributesToRead(final ProbeAttributeTarget probeAttributeTarget, final List<String> location) {
		if(probeAttributesToRead == null) {
			return Collections.emptyList();
		}

		return probeAttributesToRead.stream().
				filter(x -> {
					if(!Objects.equals(x.getProbeAttributeTarget(), probeAttributeTarget)) {
						return false;
					}
					
					if(!x.matchesLocation(location)) {
						return false;
					}
					
					return true;
				}).
				collect(Collectors.toList());
	}
}
