/*
 * Finds container and builtin-domain entries under the base DN and models each one as an OrgUnit
 * named Container. Conversion runs in two passes. The first pass creates every unit and attaches
 * those whose direct parent is a domain known to domainQuery. The second pass links each unit to a
 * parent that is itself a container in this result. domainQuery must have converted its entries
 * first, because getManagedElement reads its stored map.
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

public class ContainerQuery extends AbstractQuery<OrgUnit> {

	public final DomainQuery domainQuery;

	public ContainerQuery(final TranslateContext context, final CachingLDAPService ldapService, final DomainQuery domainQuery) {
		super(context, ldapService);

		this.domainQuery = domainQuery;
	}

	@Override
	public boolean requestsUseBaseDn() {
		return false;
	}

	@Override
	public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
		final List<SearchRequest> requests = new ArrayList<>();

		final SearchRequest containerSearch = new SearchRequestImpl();
		final Dn baseForContainer = new Dn(getLdapService().getBaseDn());
		containerSearch.setBase(baseForContainer);
		// The OR filter returns entries of either class in one subtree search.
		containerSearch.setFilter("(|(objectClass=container)(objectClass=builtinDomain))");
		containerSearch.setScope(SearchScope.SUBTREE);
		requests.add(containerSearch);
		return requests;
	}

	@Override
	protected List<LDAPEntry> performQuery() throws LDAPServiceException {
		try {
			List<LDAPEntry> result = new ArrayList<>();
			for (SearchRequest request : applySearchBaseDns(getSearchRequests())) {
				result.addAll(getLdapService().search(getClass().getSimpleName(), request));
			}
			return result;
		} catch (Exception e) {
			throw new LDAPServiceException("Failed to execute query: " + e.getMessage(), e);
		}
	}

	@Override
	public Map<SimpleDn, OrgUnit> toManagedElements(final CachingModelInstanceImpl instance) {
		final Map<SimpleDn, OrgUnit> managedElements = getManagedElements();
		if (managedElements != null) {
			return managedElements;
		}

		final Map<SimpleDn, OrgUnit> result = new HashMap<>();

		// Translate all the containers
		for (LDAPEntry entry : getQueryResult().values()) {
			// The id joins the service type, a fixed marker and the entry's DN as written, so each
			// DN yields a distinct unit id.
			final OrgUnit container = ElementFactory.toOrgUnit(new StringBuilder().append(getServiceType()).append(".container.").append(entry.getDn()).toString(), instance, entry);
			container.setElementName("Container");
			result.put(entry.getSimpleDn(), container);
			
			// Attach the container to its parent domain, if there is one
			final SimpleDn parentDn = new SimpleDn(entry.getRealDn().getParent());
			final Organization domain = domainQuery.getManagedElement(parentDn);
			if (domain != null) {
				domain.assocAddOrgStructureChild(container);
			}
		}

		// Link nested containers to their parent containers
		for (Map.Entry<SimpleDn, OrgUnit> mapEntry : result.entrySet()) {
			final OrgUnit container = mapEntry.getValue();
			try {
				final Dn parentDn = mapEntry.getKey().toDn().getParent();
				final OrgUnit parent = result.get(new SimpleDn(parentDn));
				if (parent != null) {
					container.assocSetOrgStructureParent(parent);
				}
			} catch (Exception e) {
				// A key that fails to parse leaves that unit without a container parent, and the
				// remaining units are still linked.
				log.debug("Failed to create Dn from '" + mapEntry.getKey() + "'");
			}
		}

		return setManagedElements(result);
	}

}
