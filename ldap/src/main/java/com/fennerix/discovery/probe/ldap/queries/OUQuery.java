/*
 * Finds organizational units under the base DN, turns each one into a model OrgUnit, and builds
 * the unit tree. A first pass creates the units and attaches any unit whose parent DN is a domain
 * Organization known to domainQuery. A second pass, run once every unit exists, sets each unit's
 * parent unit. The result is computed once and cached.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.cim.user.org.Organization;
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

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

public class OUQuery extends AbstractQuery<OrgUnit> {

	public final DomainQuery domainQuery;

	public OUQuery(final TranslateContext context, final CachingLDAPService ldapService,
	               final DomainQuery domainQuery) {
		super(context, ldapService);
		this.domainQuery = domainQuery;
	}

	@Override
	public boolean requestsUseBaseDn() {
		return false;
	}

	/**
	 * One subtree search from the base DN, matching objectClass=organizationalUnit.
	 */
	@Override
	public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
		List<SearchRequest> reqs = new ArrayList<>();
		SearchRequest sreq = new SearchRequestImpl();
		sreq.setBase(new Dn(getLdapService().getBaseDn()));
		sreq.setFilter("(objectClass=organizationalUnit)");
		sreq.setScope(SearchScope.SUBTREE);
		reqs.add(sreq);
		return reqs;
	}

	/**
	 * Runs every request from applySearchBaseDns and concatenates the hits; any failure is
	 * rethrown as LDAPServiceException.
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

	@Override
	public Map<SimpleDn, OrgUnit> toManagedElements(final CachingModelInstanceImpl model) {
		// Translation runs once; later calls get the cached map.
		Map<SimpleDn, OrgUnit> ous = getManagedElements();
		if (ous != null) {
			return ous;
		}
		ous = new HashMap<>();

		for (LDAPEntry e : getQueryResult().values()) {
			// The ID is the service type, '.ou.' and the entry DN; for example, 'ou=a,dc=x' gives
			// '<type>.ou.ou=a,dc=x'.
			OrgUnit ou = ElementFactory.toOrgUnit(getServiceType() + ".ou." + e.getDn(), model, e);
			ous.put(e.getSimpleDn(), ou);
			SimpleDn pres = new SimpleDn(e.getRealDn().getParent());
			// Only units whose parent DN is a domain element get an Organization parent; for the
			// rest this returns null, and they are linked to a parent unit in the next pass.
			Organization ldap = domainQuery.getManagedElement(pres);
			if (ldap != null) {
				ldap.assocAddOrgStructureChild(ou);
			}
		}

		// Runs after the first loop so that a parent is found whatever order the entries arrived
		// in. For example, 'ou=b,ou=a,dc=x' gets parent 'ou=a,dc=x' if that unit was found, while
		// a unit directly under the domain finds no OrgUnit and keeps only its Organization link.
		for (Map.Entry<SimpleDn, OrgUnit> entry : ous.entrySet()) {
			OrgUnit dn = entry.getValue();
			Dn parentdn = entry.getKey().toDn();
			parentdn = parentdn.getParent();
			OrgUnit parent = ous.get(new SimpleDn(parentdn));
			if (parent != null) {
				dn.assocSetOrgStructureParent(parent);
			}
		}

		return setManagedElements(ous);
	}
}
