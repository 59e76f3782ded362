/*
 * The read and remove operations on a model; creating and registering elements are not part of
 * this interface.
 */
package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.util.Set;

public interface ModelInstance {

	Set<ManagedElement> getElements();

	Set<AssociationClass> getAssociations();

	int getNumElements();

	int getNumAssociations();

	void removeElement(ManagedElement element);
}
