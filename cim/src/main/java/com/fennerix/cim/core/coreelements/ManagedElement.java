/*
 * The root of the element classes here. It stores the common name, caption, description, element
 * name and generation properties through ElementClass's set and get, keyed by string. It also
 * offers typed methods that create association objects with another element by passing a
 * constructor reference to link. Subclasses add their own properties and links in the same way,
 * with a setter and a getter always using the same key.
 */
package com.fennerix.cim.core.coreelements;

import com.fennerix.cim.core.collection.MemberOfCollection;
import com.fennerix.cim.core.settings.ElementSettingData;
import com.fennerix.cim.core.settings.SettingsDefineState;
import com.fennerix.cim.core.software.ElementSoftwareIdentity;
import com.fennerix.cim.core.software.SoftwareIdentity;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.cim.policy.PolicySetAppliesToElement;
import com.fennerix.cim.user.org.OrgStructure;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.model.ElementClass;
import com.fennerix.model.ModelInstance;

public abstract class ManagedElement extends ElementClass {

	protected ManagedElement(ModelInstance model) {
		super(model);
	}

	/**
	 * The setter and the getter must use the same key string. A typo in either one would write or
	 * read a different property, and the compiler would not catch it.
	 */
	public void setElementName(String value) { set("ElementName", value); }

	public String getElementName() { return get("ElementName"); }

	public void setCaption(String value) { set("Caption", value); }

	public String getCaption() { return get("Caption"); }

	public void setDescription(String value) { set("Description", value); }

	public String getDescription() { return get("Description"); }

	public void setName(String value) { set("Name", value); }

	public String getName() { return get("Name"); }

	public void setGeneration(Long value) { set("Generation", value); }

	/**
	 * The Group and Part methods differ only in link's first flag: true where other is the group,
	 * false where it is the part. The same pairing holds for Antecedent and Dependent, and for
	 * MemberOfCollection's Collection and Member.
	 */
	public ConcreteComponent assocAddConcreteComponentGroupComponent(ManagedElement other) { return link(other, true, false, ConcreteComponent::new); }

	public ConcreteComponent assocAddConcreteComponentPartComponent(ManagedElement other) { return link(other, false, false, ConcreteComponent::new); }

	public ConcreteDependency assocAddConcreteDependencyAntecedent(ManagedElement other) { return link(other, true, false, ConcreteDependency::new); }

	public ConcreteDependency assocAddConcreteDependencyDependent(ManagedElement other) { return link(other, false, false, ConcreteDependency::new); }

	public ConcreteIdentity assocAddConcreteIdentitySameElement(ManagedElement other) { return link(other, false, false, ConcreteIdentity::new); }

	public ElementSettingData assocAddElementSettingDataManagedElement(ManagedElement other) { return link(other, true, false, ElementSettingData::new); }

	public ElementSoftwareIdentity assocAddElementSoftwareIdentityAntecedent(SoftwareIdentity other) { return link(other, true, false, ElementSoftwareIdentity::new); }

	public HostedDependency assocAddHostedDependencyDependent(ManagedElement other) { return link(other, false, false, HostedDependency::new); }

	/**
	 * This is the only assocSet method in this class, and the only one here that passes true as
	 * link's second flag.
	 */
	public HostedDependency assocSetHostedDependencyAntecedent(ManagedElement other) { return link(other, true, true, HostedDependency::new); }

	public MemberOfCollection assocAddMemberOfCollectionCollection(ManagedElement other) { return link(other, true, false, MemberOfCollection::new); }

	public MemberOfCollection assocAddMemberOfCollectionMember(ManagedElement other) { return link(other, false, false, MemberOfCollection::new); }

	public OrgStructure assocAddOrgStructureChild(OrgUnit other) { return link(other, false, false, OrgStructure::new); }

	public PolicySetAppliesToElement assocAddPolicySetAppliesToElementPolicySet(PolicyGroup other) { return link(other, true, false, PolicySetAppliesToElement::new); }

	public SettingsDefineState assocAddSettingsDefineStateManagedElement(ManagedElement other) { return link(other, true, false, SettingsDefineState::new); }
}
