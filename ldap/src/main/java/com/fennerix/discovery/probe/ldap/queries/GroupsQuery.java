/*
 * Reads directory group entries, turns them into model Group elements, and then links each group
 * into the rest of the model. The account management service hosts each group. Member values
 * become group-in-group, account, foreign principal or computer memberships. Primary group IDs add
 * users and computers by SID. The manager attribute links an account, and the parent DN links an
 * OrgUnit. The translation runs once and is cached. Only the cached element maps of usersQuery and
 * computersQuery are read, while serviceQuery is translated on demand.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.core.coreelements.ConcreteComponent;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.account.AccountManagementService;
import com.fennerix.cim.user.group.Group;
import com.fennerix.cim.user.identity.Identity;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.elements.ElementFactory;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPGroup;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.ldap.ad.ADGroup;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

public class GroupsQuery extends AbstractQuery<Group> {

	/**
	 * Supplies the accounts used for member-name, primary-group and manager matching; only its
	 * getManagedElements map is read, so it must already hold translated accounts.
	 */
	public final UsersQuery usersQuery;
	public final OUQuery ouQuery;
	public final ComputersQuery computersQuery;
	public final ContainerQuery containerQuery;
	public final ServiceQuery serviceQuery;

	public GroupsQuery(final TranslateContext context, final CachingLDAPService ldapService,
	                   final ServiceQuery serviceQuery, final ComputersQuery computersQuery,
	                   final UsersQuery usersQuery, final OUQuery ouQuery,
	                   final ContainerQuery containerQuery) {
		super(context, ldapService);
		this.usersQuery = usersQuery;
		this.computersQuery = computersQuery;
		this.serviceQuery = serviceQuery;
		this.ouQuery = ouQuery;
		this.containerQuery = containerQuery;
	}

	@Override
	public boolean requestsUseBaseDn() {
		return false;
	}

	/**
	 * Builds a single subtree search rooted at the service's base DN, using the groups filter the
	 * service supplies; performQuery may then rewrite it through applySearchBaseDns.
	 */
	@Override
	public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
		List<SearchRequest> searchRequests = new ArrayList<>();
		SearchRequest sRequest = new SearchRequestImpl();
		sRequest.setBase(new Dn(getLdapService().getBaseDn()));
		sRequest.setFilter(getLdapService().getGroupsFilter());
		sRequest.setScope(SearchScope.SUBTREE);
		searchRequests.add(sRequest);
		return searchRequests;
	}

	/**
	 * Runs every request that applySearchBaseDns returns and appends the hits in request order, so
	 * an entry matched by two requests appears twice in this list. Any failure, including DN
	 * parsing, is rethrown as LDAPServiceException with the cause's message.
	 */
	@Override
	protected List<LDAPEntry> performQuery() throws LDAPServiceException {
		try {
			List<LDAPEntry> result = new ArrayList<>();
			List<SearchRequest> searchRequests = applySearchBaseDns(getSearchRequests());
			for (SearchRequest searchRequest : searchRequests) {
				result.addAll(getLdapService().search(getClass().getSimpleName(), searchRequest));
			}
			return result;
		} catch (Exception e) {
			throw new LDAPServiceException("Failed to execute query: " + e.getMessage(), e);
		}
	}

	/**
	 * Wraps a raw entry in a type-specific group view. AD services get an ADGroup and every other
	 * service type gets a plain LDAPGroup; a null entry yields null.
	 */
	public static LDAPGroup toLDAPGroup(final LDAPServiceType serviceType,
	                                    final LDAPObjectIdType idType, final LDAPEntry e) {
		if (e == null) {
			return null;
		}
		LDAPGroup group = null;
		if (serviceType == LDAPServiceType.AD) {
			group = new ADGroup(serviceType, idType, e);
		}
		if (group == null) {
			group = new LDAPGroup(serviceType, idType, e);
		}

		return group;
	}

	/**
	 * The model ID joins the service type's string form, '.grp.' and a key: the GUID for an
	 * ADGroup, the DN otherwise. For example, 'AD' and GUID 'g1' give 'AD.grp.g1'. A null group or
	 * a null key yields null, which leaves that entry out of the model.
	 */
	public Group toGroup(final CachingModelInstanceImpl model, final LDAPServiceType serviceType,
	                     final LDAPGroup ldapGroup) {
		Group group = null;
		if (ldapGroup != null) {
			String id = null;
			if (ldapGroup instanceof ADGroup) {
				id = ((ADGroup) ldapGroup).getGUID();
			} else {
				id = ldapGroup.getDn();
			}
			if (id != null) {
				group = ElementFactory.toGroup(serviceType + ".grp." + id, model, ldapGroup,
				                               getProbeAttributes(ProbeAttributeTarget.USER_GROUP));
			}
		}
		return group;
	}

	/**
	 * Throttles progress logging: this returns true only when the run has lasted over 60 s and the
	 * last print is over 30 s old. Callers start nextPrint at 0, so the first print comes at the
	 * first check past 60 s, for example at 61 s, and the next one comes at 91 s or later.
	 */
	private boolean shouldPrint(final long executionStart, final long nextPrint) {
		long now = System.currentTimeMillis();
		if ((now - executionStart > 60 * 1000) && (now - nextPrint > 30 * 1000)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Map<SimpleDn, Group> toManagedElements(final CachingModelInstanceImpl model) {
		long executionStart = System.currentTimeMillis();
		long nextPrint = 0;
		// Translation runs once; later calls return the map that setManagedElements stored at the
		// end.
		Map<SimpleDn, Group> groups = getManagedElements();
		if (groups != null) {
			return groups;
		}
		groups = new HashMap<>();

		AccountManagementService accounts = null;
		// Only the first translated account management service is used as host; if there is none,
		// groups get no hosting link.
		Collection<AccountManagementService> collectedAccounts =
		                                                       serviceQuery.toManagedElements(model)
		                                                                   .values();
		if (!collectedAccounts.isEmpty()) {
			accounts = collectedAccounts.iterator().next();
		}

		// Three indexes of the same groups: lgroups by name, ldngroups by the group's own DN
		// string (this one drives the membership and manager passes), and groupsBySid by the
		// lower-cased sid attribute, for primary-group matching.
		Map<String, Group> lgroups = new HashMap<>();
		Map<String, Group> ldngroups = new HashMap<>();
		Map<String, Group> groupsBySid = new HashMap<>();
		for (LDAPEntry e : getQueryResult().values()) {
			LDAPGroup ldapGroup = toLDAPGroup(getServiceType(), getIdType(), e);
			Group group = toGroup(model, getServiceType(), ldapGroup);
			if (group != null) {
				// Keyed by entry SimpleDn; this map is returned and is also used for the container
				// lookups at the end.
				groups.put(e.getSimpleDn(), group);
				ldngroups.put(ldapGroup.getDn(), group);
				lgroups.put(group.getName(), group);
				
				// Store SID for primary group lookups
				if (group.getCustomAttribute("sid") instanceof String) {
					String objectSid = ((String)group.getCustomAttribute("sid")).toLowerCase();
					groupsBySid.put(objectSid, group);
				}
			}
			// Reported for every entry, including entries that produced no Group.
			reportAvailableProbeAttributes(e, ProbeAttributeTarget.USER_GROUP);
			
			if (shouldPrint(executionStart, nextPrint)) {
				nextPrint = System.currentTimeMillis();
				log.debug("Group creation: " + ldngroups.size());
			}
		}

		// Built lazily on the first member value without '=' and reused for all later groups.
		Map<String, Account> accountsByName = null;
		long groupParses = 0L;
		long userGroupMemberships = 0L;
		long groupGroupMemberships = 0L;
		long computerGroupMemberships = 0L;

		// Distinct groups and member values that matched nothing; only their sizes appear in the
		// final warning.
		Set<String> unhandledGroups = new HashSet<String>();
		Set<String> unhandledMembers = new HashSet<String>();
		for (Map.Entry<String, Group> entry : ldngroups.entrySet()) {
			groupParses++;
			String groupdn = entry.getKey();
			Group group = entry.getValue();

			if (accounts != null) {
				accounts.assocAddHostedDependencyDependent(group);
			}
			// The query result is looked up by the lower-cased DN.
			LDAPEntry e = getQueryResult().get(groupdn != null ? groupdn.toLowerCase() : null);
			if (e != null) {
				LDAPGroup ldapGroup = toLDAPGroup(getServiceType(), getIdType(), e);
				// Each member value is tried in turn as a known group DN, an account DN, an
				// account name when it has no '=', a foreign security principal, and finally a
				// computer DN.
				List<String> members = ldapGroup.getUserIds();
				for (String memberdn : members) {
					Group mgroup = ldngroups.get(memberdn);
					if (mgroup instanceof Group) {
						// A group that lists itself is flagged and skipped, so no self-membership
						// link is made; any other member group sets the flag to false.
						if (group == mgroup) {
							group.setCustomAttribute("memberOfItSelf", true);
							log.debug("Group '" + memberdn
							          + "' is a member of itself. Ignoring this relationship");
						} else {
							group.setCustomAttribute("memberOfItSelf", false);
							mgroup.assocAddMemberOfCollectionCollection(group);
							groupGroupMemberships++;
						}
					} else {
						ManagedElement melement = getElementByDn(Account.class, memberdn);
						if (melement == null && !memberdn.contains("=")) {
							// Member is not a DN; look it up by account name, cached locally
							if (accountsByName == null) {
								// Keyed by account name; when two accounts share a name, the last
								// one iterated wins.
								accountsByName = new HashMap<>();
								for (Account account : usersQuery.getManagedElements()
								                                 .values()) {
									String samaccountname = account.getName();
									if (samaccountname != null) {
										accountsByName.put(samaccountname, account);
									}
								}
							}
							melement = accountsByName.get(memberdn);
						}
						if (melement instanceof Account) {
							melement.assocAddMemberOfCollectionCollection(group);
							userGroupMemberships++;
						}
						if (melement == null) {
							// Maybe the member is a foreign security principal or a computer
							if (memberdn.toLowerCase().contains("foreignsecurityprincipal")) {
								// The ID is scoped to the group, so the same principal in two
								// groups yields two Identity elements. An Identity that already
								// exists under this ID is reused without changes.
								String id = group.getInstanceID() + ".secprincipal."
								            + memberdn;
								Identity ms = model.getElement(Identity.class, id);
								if (ms == null) {
									ms = new Identity(model);
									ms.setElementName("ForeignSecurityPrincipal");
									ms.setCaption(memberdn);
									ms.setInstanceID(id);
									ms.assocAddMemberOfCollectionCollection(group);
									try {
										Dn sdn = new Dn(memberdn);
										// The description is the value of the RDN at index 0; an
										// unparsable DN only logs a warning, and the Identity is
										// still created without a description.
										if (sdn.size() > 0) {
											ms.setDescription(sdn.getRdn(0).getValue());
										}
									} catch (Exception ex) {
										log.warn("Not valid Dn: " + memberdn);
									}
								}
							} else {
								melement = getElementByDn(ComputerSystem.class, memberdn);
								if (melement instanceof ComputerSystem) {
									melement.assocAddMemberOfCollectionCollection(group);
									computerGroupMemberships++;
								} else {
									// Per-member warnings appear only when the LDAP debugging
									// setting is on; the totals are always summarized after the
									// primary-group passes.
									if (ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_LDAP_DEBUGGING)) {
										log.warn("Unhandled member: " + groupdn + " / "
										         + memberdn);
									}
									unhandledGroups.add(groupdn);
									unhandledMembers.add(memberdn);
								}
							}
						}
					}
				}
			}
			if (shouldPrint(executionStart, nextPrint)) {
				nextPrint = System.currentTimeMillis();
				log.debug("Group memberships: " + groupParses + "/" + ldngroups.size()
				          + " / Users: " + userGroupMemberships + " / Groups: "
				          + groupGroupMemberships + " / Computers: "
				          + computerGroupMemberships);
			}
		}

		// Add accounts to primary groups
		Map<String, Integer> missingPrimaryGroups = new HashMap<>();
		for (Account account : usersQuery.getManagedElements().values()) {
			String primaryGroupId = (String) account.getCustomAttribute("primaryGroupId");
			if (primaryGroupId == null) {
				continue;
			}
			
			String userSid = account.getUserID();
			if (userSid == null) {
				continue;
			}
			
			// The primary group SID is the member's SID with its last numeric component replaced
			// by primaryGroupId, lower-cased to match groupsBySid. For example,
			// 'S-1-5-21-7-8-9-1105' with '600' gives 's-1-5-21-7-8-9-600'.
			String pGroupSid = userSid.replaceAll("-[0-9]+$", "-" + primaryGroupId).toLowerCase();
				
			Group group = groupsBySid.get(pGroupSid);
			if (group != null) {
				// add group to user
				if (!doesAssocExist(account, group, null)) {
					account.assocAddMemberOfCollectionCollection(group);
					userGroupMemberships++;
				}
			} else {
				// Counts the accounts per unresolved SID, so each missing group is warned about
				// once with its count.
				Integer counter = missingPrimaryGroups.get(pGroupSid);
				missingPrimaryGroups.put(pGroupSid, counter == null ? 1 : counter + 1);
			}
		}
		if (!missingPrimaryGroups.isEmpty()) {
			for (Map.Entry<String, Integer> entry : missingPrimaryGroups.entrySet()) {
				log.warn("Failed to find primary group '" + entry.getKey() + "' for "
						 + entry.getValue() + " accounts");
			}
		}
		
		// Add computers to primary groups
		missingPrimaryGroups = new HashMap<>();
		for (ComputerSystem computer : computersQuery.getManagedElements().values()) {
			String primaryGroupId = (String) computer.getCustomAttribute("primaryGroupId");
			if (primaryGroupId == null) {
				continue;
			}
			
			// The same SID derivation is used for computers, but based on their objectsid
			// attribute; a non-String value skips the computer.
			String computerSid = computer.getCustomAttribute("objectsid") instanceof String ? (String)computer.getCustomAttribute("objectsid") : null;
			if (computerSid == null) {
				continue;
			}
			
			String pGroupSid = computerSid.replaceAll("-[0-9]+$", "-" + primaryGroupId).toLowerCase();
				
			Group group = groupsBySid.get(pGroupSid);
			if (group != null) {
				// add group to computer
				if (!doesAssocExist(computer, group, null)) {
					computer.assocAddMemberOfCollectionCollection(group);
					computerGroupMemberships++;
				}
			} else {
				Integer counter = missingPrimaryGroups.get(pGroupSid);
				missingPrimaryGroups.put(pGroupSid, counter == null ? 1 : counter + 1);
			}
		}
		if (!missingPrimaryGroups.isEmpty()) {
			for (Map.Entry<String, Integer> entry : missingPrimaryGroups.entrySet()) {
				log.warn("Failed to find primary group '" + entry.getKey() + "' for "
						 + entry.getValue() + " computers");
			}
		}
		
		if (!unhandledMembers.isEmpty()) {
			log.warn("Groups with unhandled members: " + unhandledGroups.size()
			         + ", unhandled members: " + unhandledMembers.size());
		}

		long managerProcessed = 0L;
		long managerChecks = 0L;
		long managerFound = 0L;
		// Only the first value of the manager collection is used. It is compared by exact equality
		// with each account's distinguishedname, scanning all accounts for every group and
		// stopping at the first match.
		for (Group group : ldngroups.values()) {
			managerProcessed++;

			Object o = group.getCustomAttribute("manager");
			if ((o instanceof Collection) && !((Collection<?>) o).isEmpty()) {
				Object oo = ((Collection<?>) group.getCustomAttribute("manager"))
				                                  .iterator()
				                                  .next();
				if (oo instanceof String) {
					for (Account account : usersQuery.getManagedElements().values()) {
						managerChecks++;
						if (Objects.equals(oo,
						                   account.getCustomAttribute("distinguishedname"))) {
							managerFound++;
							// The matched manager account becomes a component of the group.
							group.assocAddConcreteComponentGroupComponent(account);
							break;
						}
					}
				}
			}
			if (shouldPrint(executionStart, nextPrint)) {
				nextPrint = System.currentTimeMillis();
				log.debug("Group managers: " + managerProcessed + "/" + ldngroups.size()
				          + " / Checked: " + managerChecks + " / Managers: " + managerFound);
			}
		}

		long groupProcessed = 0L;
		long groupOUs = 0L;
		// Links each group to the OrgUnit whose DN is the group's parent DN, for example
		// 'cn=g,ou=s,dc=d' to 'ou=s,dc=d', unless that ConcreteComponent association already
		// exists.
		for (Map.Entry<SimpleDn, Group> entry : groups.entrySet()) {
			groupProcessed++;
			Group group = entry.getValue();
			Dn groupDn = entry.getKey().toDn();
			Dn groupContainerDn = groupDn.getParent();
			ManagedElement ou = getElementByDn(OrgUnit.class, groupContainerDn);
			if (ou instanceof OrgUnit) {
				groupOUs++;
				if (!doesAssocExist(ou, group, ConcreteComponent.class)) {
					ou.assocAddConcreteComponentPartComponent(group);
				}
			}
			if (shouldPrint(executionStart, nextPrint)) {
				nextPrint = System.currentTimeMillis();
				log.debug("Group managers: " + groupProcessed + "/" + groups.size()
				          + " / OrgUnits: " + groupOUs);
			}
		}

		long groupProcessed2 = 0L;
		long groupOUs2 = 0L;
		// Repeats the parent OrgUnit lookup; the existing-association check keeps it from adding a
		// second link.
		for (Map.Entry<SimpleDn, Group> entry : groups.entrySet()) {
			groupProcessed2++;
			Group group = entry.getValue();
			Dn groupDn = entry.getKey().toDn();
			Dn groupContainerDn = groupDn.getParent();
			ManagedElement c = getElementByDn(OrgUnit.class, groupContainerDn);
			if (c instanceof OrgUnit) {
				groupOUs2++;
				if (!doesAssocExist(c, group, ConcreteComponent.class)) {
					c.assocAddConcreteComponentPartComponent(group);
				}
			}
			if (shouldPrint(executionStart, nextPrint)) {
				nextPrint = System.currentTimeMillis();
				log.debug("Group managers: " + groupProcessed2 + "/" + groups.size()
				          + " / Containers: " + groupOUs2);
			}
		}

		return setManagedElements(groups);
	}
}
