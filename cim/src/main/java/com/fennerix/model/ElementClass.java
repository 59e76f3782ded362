/*
 * Each element keeps its CIM properties and custom attributes in two insertion-ordered maps, and
 * keeps the associations it takes part in in a set that AssociationClass maintains. Construction
 * registers the element with a ModelInstanceImpl model, and setInstanceID reports ID changes back
 * so a caching model can update its index. The generated assoc methods create associations through
 * link, which builds one and then reuses an equal existing one or, when asked, removes the ones it
 * replaces.
 */
package com.fennerix.model;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of all model elements. CIM properties live in one ordered map keyed by their CIM names,
 * custom attributes in another; constructing an element registers it in its model.
 */
public abstract class ElementClass implements Serializable {

	private static final long serialVersionUID = 1L;

	ModelInstance model;
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final Map<String, Object> customAttributes = new LinkedHashMap<>();
	/**
	 * Package-private; AssociationClass's constructor adds entries and its remove drops them.
	 */
	final Set<AssociationClass> associations = new LinkedHashSet<>();

	protected ElementClass(ModelInstance model) {
		this.model = model;
		// Registration happens before subclass constructors run, and the cast requires every
		// subclass to be a ManagedElement.
		if (model instanceof ModelInstanceImpl) {
			((ModelInstanceImpl) model).add((ManagedElement) this);
		}
	}

	public String getInstanceID() {
		return get("InstanceID");
	}

	public void setInstanceID(String instanceID) {
		// The old ID is read first so the caching index can drop its key; the hook runs only while
		// the element is still in the model, so a removed element never re-enters the index.
		String old = getInstanceID();
		set("InstanceID", instanceID);
		if (model instanceof ModelInstanceImpl && ((ModelInstanceImpl) model).contains(this)) {
			((ModelInstanceImpl) model).idChanged((ManagedElement) this, old, instanceID);
		}
	}

	/** The properties that are set, in the order they were first set. */
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public Object getProperty(String name) {
		// Names resolve against the class's setters ignoring case, so getProperty("installdate")
		// on a VirtualComputerSystem reads InstallDate.
		return properties.get(ModelUtil.propertyName(getClass(), name));
	}

	/** Sets a CIM property by name (matched ignoring case); other names are stored as given. */
	public void setProperty(String name, Object value) {
		String n = ModelUtil.propertyName(getClass(), name);
		// InstanceID goes through setInstanceID so the index stays in step; a non-String value
		// fails there with ClassCastException.
		if ("InstanceID".equals(n)) {
			setInstanceID((String) value);
		} else {
			set(n, value);
		}
	}

	public Map<String, Object> getCustomAttributes() {
		return Collections.unmodifiableMap(customAttributes);
	}

	public Object getCustomAttribute(String name) {
		return customAttributes.get(name);
	}

	public void setCustomAttribute(String name, Object value) {
		if (value == null) {
			customAttributes.remove(name);
		} else {
			customAttributes.put(name, value);
		}
	}

	/** The associations this element takes part in, at either end (a read-only view). */
	public Set<AssociationClass> getAssociations() {
		return Collections.unmodifiableSet(associations);
	}

	public <T extends AssociationClass> Set<T> getAssociations(Class<T> type) {
		Set<T> result = new LinkedHashSet<>();
		for (AssociationClass a : associations) {
			if (type.isInstance(a)) {
				result.add(type.cast(a));
			}
		}
		return result;
	}

	protected void set(String name, Object value) {
		// A null value removes the name; putting a name that already exists keeps its original
		// position in the order.
		if (value == null) {
			properties.remove(name);
		} else {
			properties.put(name, value);
		}
	}

	@SuppressWarnings("unchecked")
	protected <T> T get(String name) {
		return (T) properties.get(name);
	}

	/** Appends a value to a multi-valued property. */
	@SuppressWarnings("unchecked")
	protected void add(String name, Object value) {
		((List<Object>) properties.computeIfAbsent(name, k -> new ArrayList<>())).add(value);
	}

	/**
	 * Associates this element with <code>other</code>, which takes the first CIM role when
	 * <code>otherFirst</code>. An association of the same class between the same ends in the same
	 * roles is reused; with <code>replace</code> any other one of that class in which this element
	 * plays the same role towards an element of the same class is removed first.
	 */
	@SuppressWarnings("unchecked")
	protected <A extends AssociationClass> A link(ManagedElement other, boolean otherFirst, boolean replace,
			AssociationClass.Factory<A> factory) {
		// A null other creates nothing and returns null.
		if (other == null) {
			return null;
		}
		ManagedElement me = (ManagedElement) this;
		// Constructing attaches the new association to both ends and to the model at once, so a
		// duplicate is undone at the end rather than avoided.
		A created = otherFirst ? factory.make(model, other, me) : factory.make(model, me, other);
		// Any reusable match has both ends, so without replace the smaller of the two sets is
		// enough; replace must scan this element's own set, because stale associations lead to
		// other elements. Example: with 40 associations here and 2 on other, only 2 are scanned.
		Set<AssociationClass> scan = replace || associations.size() <= ((ElementClass) other).associations.size()
				? associations : ((ElementClass) other).associations;
		A same = null;
		List<AssociationClass> stale = new ArrayList<>();
		for (AssociationClass a : scan) {
			// Skips the new association, other classes (compared exactly, not by subclass) and
			// associations where this element does not play the role it has in the new one.
			if (a == created || a.getClass() != created.getClass() || a.end(!otherFirst) != me) {
				continue;
			}
			// The same other end in the same role: the first such association is reused.
			if (a.end(otherFirst) == other) {
				if (same == null) {
					same = (A) a;
				}
			} else if (replace && a.end(otherFirst).getClass() == other.getClass()) {
				// Replace removes only ends of exactly other's class; an end of a subclass or
				// superclass survives.
				stale.add(a);
			}
		}
		// Removed after the loop, because a.remove() changes this element's set and would break
		// the iteration.
		for (AssociationClass a : stale) {
			a.remove();
		}
		// The earlier association is returned and the new one detached, so repeated calls leave
		// one association; stale ones are removed even in this case.
		if (same != null) {
			created.remove();
			return same;
		}
		return created;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getInstanceID() + "]";
	}
}
