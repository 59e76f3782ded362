/*
 * Associations hold two fixed ends and a property map of their own. The constructor does all the
 * wiring: it adds the association to both ends' association sets and, for ModelInstanceImpl
 * models, to the model's set. remove undoes exactly those three steps. ElementClass.link relies on
 * this by building an association first and removing it again if it turns out to duplicate one.
 */
package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of all associations: two ends in CIM reference-role order.
 * Creating one attaches it to both ends and registers it in the model.
 */
public abstract class AssociationClass implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Has the shape of the subclasses' three-argument constructors, so link can take constructor
	 * references such as HostingCS::new.
	 */
	public interface Factory<A extends AssociationClass> {
		A make(ModelInstance model, ManagedElement first, ManagedElement second);
	}

	/**
	 * Not final, because ModelInstanceSerializable points moved associations at itself.
	 */
	ModelInstance model;
	private final ManagedElement first;
	private final ManagedElement second;
	private final Map<String, Object> properties = new LinkedHashMap<>();

	protected AssociationClass(ModelInstance model, ManagedElement first, ManagedElement second) {
		this.model = model;
		this.first = first;
		this.second = second;
		((ElementClass) first).associations.add(this);
		((ElementClass) second).associations.add(this);
		if (model instanceof ModelInstanceImpl) {
			((ModelInstanceImpl) model).associations.add(this);
		}
	}

	public ManagedElement getFirst() {
		return first;
	}

	public ManagedElement getSecond() {
		return second;
	}

	/**
	 * Compares by identity: an element that is neither end gets first back, and when both ends are
	 * the same element that element is returned.
	 */
	public ManagedElement getOtherEnd(ElementClass end) {
		return end == first ? second : first;
	}

	/** Property values of the association itself, such as LogicalDiskBasedOnPartition's addresses. */
	protected void set(String name, Object value) {
		// A null value removes the entry, so a property is either set or absent.
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	ManagedElement end(boolean firstEnd) {
		return firstEnd ? first : second;
	}

	/**
	 * The removals are set removals, so a second call changes nothing.
	 */
	void remove() {
		((ElementClass) first).associations.remove(this);
		((ElementClass) second).associations.remove(this);
		if (model instanceof ModelInstanceImpl) {
			((ModelInstanceImpl) model).associations.remove(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + first + " - " + second + "]";
	}
}
