/*
 * Adds lookups on top of ModelInstanceImpl: by InstanceID through a lazily built HashMap, and by
 * type or custom attribute through linear scans in creation order. The idChanged hook, called by
 * ElementClass.setInstanceID and removeElement, keeps the index in step, and the index is dropped
 * for a rebuild whenever a shared ID makes an update in place insufficient.
 */
package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A model with lookups by InstanceID. The ID index follows every setInstanceID and is built
 * again on demand after {@link #freeMemory()}.
 */
public class CachingModelInstanceImpl extends ModelInstanceImpl {

	private static final long serialVersionUID = 1L;

	private final boolean caching;
	/**
	 * Transient: after deserialization it is null, and the next lookup rebuilds it.
	 */
	private transient Map<String, ManagedElement> byId;
	/** Set when an ID was already indexed for another element; removals then rebuild the index. */
	private transient boolean shadowed;

	public CachingModelInstanceImpl(boolean caching) {
		this.caching = caching;
	}

	public ManagedElement getElement(String instanceId) {
		return instanceId == null ? null : index().get(instanceId);
	}

	public <T extends ManagedElement> T getElement(Class<T> type, String instanceId) {
		ManagedElement e = getElement(instanceId);
		// isInstance(null) is false, so a missing ID and an element of another type both give
		// null.
		return type.isInstance(e) ? type.cast(e) : null;
	}

	/** A copy: the model may be changed while it is iterated. */
	public <T extends ManagedElement> Set<T> getElements(Class<T> type) {
		Set<T> result = new LinkedHashSet<>();
		for (ManagedElement e : elements) {
			if (type.isInstance(e)) {
				result.add(type.cast(e));
			}
		}
		return result;
	}

	public <T extends ManagedElement> T getElementByCustomAttribute(Class<T> type, String name, Object value) {
		for (ManagedElement e : elements) {
			// Objects.equals makes a null value match the first element of the type that lacks the
			// attribute.
			if (type.isInstance(e) && Objects.equals(e.getCustomAttribute(name), value)) {
				return type.cast(e);
			}
		}
		return null;
	}

	/** Drops the lookup caches; the content stays. */
	public void freeMemory() {
		byId = null;
	}

	/** Drops everything. */
	public void dispose() {
		elements.clear();
		associations.clear();
		byId = null;
	}

	@Override
	void idChanged(ManagedElement element, String oldId, String newId) {
		// With no index yet there is nothing to maintain; the next lookup builds it from scratch.
		if (byId == null) {
			return;
		}
		// The key is removed only if this element holds it; if another element with the same ID
		// was indexed first, its entry stays.
		if (oldId != null && byId.get(oldId) == element) {
			byId.remove(oldId);
			// A shared ID may have a second holder that was never indexed, so the index is dropped
			// rather than left without that key. Example: A and B both have x, so the index holds
			// A and shadowed is set; renaming A to y drops the index, and the next lookup maps x
			// to B and y to A.
			if (shadowed) {
				byId = null;
				return;
			}
		}
		// putIfAbsent keeps the earlier holder of newId and marks the index shadowed.
		if (newId != null && byId.putIfAbsent(newId, element) != null) {
			shadowed = true;
		}
	}

	private Map<String, ManagedElement> index() {
		if (byId == null) {
			Map<String, ManagedElement> map = new HashMap<>();
			shadowed = false;
			for (ManagedElement e : elements) {
				// Elements are scanned in creation order, so the earliest element with an ID wins;
				// rebuilding also resets shadowed first.
				if (e.getInstanceID() != null && map.putIfAbsent(e.getInstanceID(), e) != null) {
					shadowed = true;
				}
			}
			byId = map;
		}
		return byId;
	}
}
