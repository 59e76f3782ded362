/*
 * Keeps elements and associations in two insertion-ordered sets that ElementClass and
 * AssociationClass fill directly through package access. The public getters return read-only views
 * of those live sets. idChanged is an empty hook that CachingModelInstanceImpl overrides to keep
 * its ID index.
 */
package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * A model: the elements created on it and the associations between them, in creation order.
 */
public class ModelInstanceImpl implements ModelInstance, Serializable {

	private static final long serialVersionUID = 1L;

	final Set<ManagedElement> elements = new LinkedHashSet<>();
	final Set<AssociationClass> associations = new LinkedHashSet<>();

	/**
	 * Throws when two elements of the model share an InstanceID.
	 */
	public static void validate(ModelInstance model) throws Exception {
		// Null IDs are skipped; the TreeSet sorts the duplicates so the message is stable, for
		// example "Duplicated instanceIDs in model: [a]".
		Set<String> ids = new HashSet<>();
		Set<String> duplicates = new TreeSet<>();
		for (ManagedElement e : model.getElements()) {
			String id = e.getInstanceID();
			if (id != null && !ids.add(id)) {
				duplicates.add(id);
			}
		}
		if (!duplicates.isEmpty()) {
			throw new Exception("Duplicated instanceIDs in model: " + duplicates);
		}
	}

	@Override
	public Set<ManagedElement> getElements() {
		return Collections.unmodifiableSet(elements);
	}

	@Override
	public Set<AssociationClass> getAssociations() {
		return Collections.unmodifiableSet(associations);
	}

	@Override
	public int getNumElements() {
		return elements.size();
	}

	@Override
	public int getNumAssociations() {
		return associations.size();
	}

	/** Removes the element and every association it takes part in. */
	@Override
	public void removeElement(ManagedElement element) {
		// An element not in the model is ignored; the copy is needed because a.remove() changes
		// the element's association set.
		if (elements.remove(element)) {
			for (AssociationClass a : new ArrayList<>(element.getAssociations())) {
				a.remove();
			}
			// Reports the ID as removed so a caching index drops it; the element itself keeps its
			// InstanceID.
			idChanged(element, element.getInstanceID(), null);
		}
	}

	/**
	 * A set, so adding an element twice keeps one entry.
	 */
	void add(ManagedElement element) {
		elements.add(element);
	}

	boolean contains(ElementClass element) {
		return elements.contains(element);
	}

	void idChanged(ManagedElement element, String oldId, String newId) {
	}
}
