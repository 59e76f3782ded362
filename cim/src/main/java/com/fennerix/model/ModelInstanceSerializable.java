/*
 * Builds a ModelInstanceImpl without caches from any model, keeping creation order.
 */
package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.io.Serializable;

/**
 * A plain, serializable copy of a model without lookup caches. The elements and associations are
 * moved over and belong to this model afterwards.
 */
public class ModelInstanceSerializable extends ModelInstanceImpl implements ModelInstance, Serializable {

	private static final long serialVersionUID = 1L;

	public ModelInstanceSerializable(ModelInstance source) {
		for (ManagedElement e : source.getElements()) {
			// Repointing model makes later setInstanceID and link calls report to this model; the
			// source's own sets are left as they were.
			elements.add(e);
			((ElementClass) e).model = this;
		}
		for (AssociationClass a : source.getAssociations()) {
			associations.add(a);
			a.model = this;
		}
	}
}
