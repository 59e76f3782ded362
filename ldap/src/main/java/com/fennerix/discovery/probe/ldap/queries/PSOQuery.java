/*
 * Finds password settings objects under the base DN and turns each into an
 * AccountManagementCapabilities element. Each element is then linked by a concrete dependency to
 * every group or account named in its msds-psoappliesto attribute. Each named DN is resolved
 * through groupsQuery first and usersQuery second, and names that neither resolves are dropped.
 * The result is computed once and cached.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.account.AccountManagementCapabilities;
import com.fennerix.cim.user.group.Group;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.elements.ElementFactory;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

public class PSOQuery extends AbstractQuery<AccountManagementCapabilities> {

	public final GroupsQuery groupsQuery;
	public final UsersQuery usersQuery;

	public PSOQuery(final TranslateContext context, final CachingLDAPService ldapService,
	                final GroupsQuery groupsQuery, final UsersQuery usersQuery) {
		super(context, ldapService);
		this.groupsQuery = groupsQuery;
		this.usersQuery = usersQuery;
	}

	/**
	 * One subtree search from the base DN, matching objectClass=msDS-PasswordSettings.
	 */
	@Override
	public List<SearchRequest> getSearchRequests() throws LdapInvalidDnException, LdapException {
		List<SearchRequest> reqs = new ArrayList<>();
		SearchRequest sreq = new SearchRequestImpl();
		sreq.setBase(new Dn(getLdapService().getBaseDn()));
		sreq.setFilter("(objectClass=msDS-PasswordSettings)");
		sreq.setScope(SearchScope.SUBTREE);
		reqs.add(sreq);
		return reqs;
	}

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

	@Override
	public boolean requestsUseBaseDn() {
		return true;
	}

	@Override
	public Map<SimpleDn, AccountManagementCapabilities> toManagedElements(final CachingModelInstanceImpl model) {
		// Translation runs once; later calls get the cached map.
		Map<SimpleDn, AccountManagementCapabilities> psos = getManagedElements();
		if (psos != null) {
			return psos;
		}
		psos = new HashMap<>();

		for (LDAPEntry e : getQueryResult().values()) {
			// The ID is the service type, '.pso.' and the entry DN.
			final String id = getServiceType() + ".pso." + e.getDn();
			Set<String> appliesTo = e.getObjectAsStrings("msds-psoappliesto");
			AccountManagementCapabilities pso = ElementFactory.toPasswordSettingObject(id, model, e);
			psos.put(e.getSimpleDn(), pso);
			// When the attribute is absent, the PSO is still added to the map but gets no
			// dependents.
			if (appliesTo != null) {
				for (String adn : appliesTo) {
					ManagedElement dependent = getDependentElement(adn);
					// Unresolved DNs are skipped, and a dependency that already exists is not
					// added twice.
					if (dependent != null && !doesAssocExist(pso, dependent, null)) {
						pso.assocAddConcreteDependencyDependent(dependent);
					}
				}				
			}
		}
		
		return setManagedElements(psos);
	}

	/**
	 * Resolves a DN to a group first and to an account only if no group matched; returns null if
	 * neither query finds it.
	 */
	private ManagedElement getDependentElement(String dn) {
		ManagedElement dependent = groupsQuery.getElementByDn(Group.class, dn);
		if (dependent == null) {
			dependent = usersQuery.getElementByDn(Account.class, dn);
		}
		return dependent;
	}

}
