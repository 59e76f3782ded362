/*
 * Finds computer accounts in the directory and turns each one that has a DNS host name into a
 * ComputerSystem. Each one gets an installed operating system, membership in the account
 * management service, and a place under its parent OU or container. Filtering happens in two
 * stages: disabled accounts are excluded by the LDAP filter, and computers without an OS, servers
 * and clients are skipped during conversion according to flags on cachingService. The OU and
 * container queries must already hold their managed elements, because conversion reads them
 * through getManagedElement.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.AccountManagementService;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.elements.ElementFactory;
import com.fennerix.ldap.LDAPComputer;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ClassifyUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.filter.AndNode;
import org.apache.directory.api.ldap.model.filter.ExprNode;
import org.apache.directory.api.ldap.model.filter.FilterParser;
import org.apache.directory.api.ldap.model.filter.NotNode;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.util.Strings;
import org.apache.directory.ldap.client.api.search.FilterBuilder;

public class ComputersQuery extends AbstractQuery<ComputerSystem> {

	public final ContainerQuery containerQuery;
	public final OUQuery ouQuery;
	public final ServiceQuery serviceQuery;
	/**
	 * Supplies the ignore flags. The searches themselves go through the service passed to the
	 * superclass.
	 */
	private CachingLDAPService cachingService;
	/**
	 * Keyed by DNS host name and filled during toManagedElements. It also holds computers that the
	 * OS filters later skip, and a repeated host name keeps the last entry seen.
	 */
	public Map<String, LDAPComputer> hostNameComputerMap = new HashMap<>();

	
	public ComputersQuery(final TranslateContext context, final CachingLDAPService ldapService, final CachingLDAPService cachingService, final ServiceQuery serviceQuery,
			final OUQuery ouQuery, final ContainerQuery containerQuery) {
		super(context, ldapService);
		this.ouQuery = ouQuery;
		this.containerQuery = containerQuery;
		this.serviceQuery = serviceQuery;
		this.cachingService = cachingService;
		// Only logs the active exclusions. The flags are read again wherever the filter and the
		// conversion use them.
		if (cachingService.getIgnoreDisabledComputers() || cachingService.getIgnoreClients() || cachingService.getIgnoreServers()) {
			final StringBuilder sb = new StringBuilder();
			sb.append("Ignoring the following Computers: ");
			if (cachingService.getIgnoreDisabledComputers()) {
				sb.append("Disabled computers, ");
			}
			if (cachingService.getIgnoreClients()) {
				sb.append("Clients, ");
			}
			if (cachingService.getIgnoreServers()) {
				sb.append("Servers");
			}
			log.info(sb.toString());
		}
	}

	@Override
	public boolean requestsUseBaseDn() {
		// False lets applySearchBaseDns replace the base with each configured search base when any
		// are set, making one copy of the request per base.
		return false;
	}
	
	public Map<String, LDAPComputer> getHostsMap() {
		return this.hostNameComputerMap;
	}

	@Override
	public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
		final List<SearchRequest> requests = new ArrayList<>();
		
		final SearchRequest computerSearch = new SearchRequestImpl();
		computerSearch.setBase(new Dn(getLdapService().getBaseDn()));
		try {
			ExprNode filter = FilterParser.parse(Strings.getBytesUtf8("(objectClass=computer)"));

			if (cachingService.getIgnoreDisabledComputers()) {
				// Bitwise AND matching rule: exclude accounts with the "disabled" flag set
				String attributeName = "UserAccountControl";
				String value = "2";
				// Builds an extensible match on UserAccountControl in which the value 2 is tested
				// as a bit mask, then negates it so entries with that bit set drop out. For
				// example, a value of 514 has bit 2 set and is excluded.
				final NotNode notNode = new NotNode(FilterParser.parse(FilterBuilder.extensible(attributeName, value).setMatchingRule("1.2.840.113556.1.4.803").toString().getBytes()));
				final AndNode andNode = new AndNode();
				andNode.addNode(filter);
				andNode.addNode(notNode);
				filter = andNode;
			}
			computerSearch.setFilter(filter);
		} catch (ParseException e) {
			log.debug("Failed to create computer filter: " + e.getMessage(), e);
			// On a parse failure the plain computer filter is used, without the exclusion of
			// disabled accounts.
			computerSearch.setFilter("(objectClass=computer)");
		}
		computerSearch.setScope(SearchScope.SUBTREE);
		// "*" asks for all user attributes, and the creator SID attribute is added with the binary
		// option.
		computerSearch.addAttributes("*", "ms-ds-creatorsid;binary");
		requests.add(computerSearch);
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
	public Map<SimpleDn, ComputerSystem> toManagedElements(final CachingModelInstanceImpl instance) {
		final Map<SimpleDn, ComputerSystem> managedElements = getManagedElements();
		if (managedElements != null) {
			return managedElements;
		}

		AccountManagementService ams = null;
		// Only the first service the map yields is used. If the service query produced none,
		// computers are not attached to any service.
		final Collection<AccountManagementService> elements = serviceQuery.toManagedElements(instance).values();
		if (!elements.isEmpty()) {
			ams = elements.iterator().next();
		}
		
		final Map<SimpleDn, ComputerSystem> result = new HashMap<>();
		
		// Passed to every ElementFactory.toComputerSystem call in this loop, so it accumulates
		// across all entries.
		final Map<String, ComputerSystem> ids = new HashMap<>();

		// Translate all the objects
		for (LDAPEntry entry : getQueryResult().values()) {
			
			final LDAPComputer computer = new LDAPComputer(getLdapServiceSettings(), entry);
			
			final String hostName = computer.getDnsHostname();
			// Entries with no DNS host name are dropped before anything else, including the host
			// map.
			if (hostName == null) {
				continue;
			}
			String operatingSystem = computer.getOperatingSystem();
			hostNameComputerMap.put(hostName, computer);
			
			// A blank OS is filtered only by the without-OS flag. An OS that ClassifyUtil counts
			// as neither server nor client is always kept.
			if ((operatingSystem == null) || (operatingSystem.isBlank())) {
				if (cachingService.getIgnoreComputersWithoutOS()) {
					continue;
				}
			} else {
				if (ClassifyUtil.isServerOS(operatingSystem)) {
					if (cachingService.getIgnoreServers()) {
						continue;
					}
				} else if (ClassifyUtil.isClientOS(operatingSystem)) {
					if (cachingService.getIgnoreClients()) {
						continue;
					}
				}
			}
			
			// Fall back to the DN when there is no GUID
			final String guidStr = computer.getGUID();
			// For example, with no GUID, the DN CN=PC1,OU=Sales,DC=corp gives the id
			// cn=pc1,ou=sales,dc=corp and the OS id os.cn=pc1,ou=sales,dc=corp.
			final String id = (guidStr != null ? guidStr : computer.getDn()).toLowerCase();
			final ComputerSystem cs = ElementFactory.toComputerSystem(id, ids, instance, entry, getProbeAttributes(ProbeAttributeTarget.COMPUTER_SYSTEM));
			result.put(entry.getSimpleDn(), cs);

			OperatingSystem os = ElementFactory.toOperatingSystem(("os." + id).toLowerCase(), instance, entry);
			if (os != null) {
				cs.assocAddInstalledOSPartComponent(os);
			}
			if (ams != null) {
				ams.assocAddConcreteComponentPartComponent(cs);
			}
			
			
			Dn parentDn = entry.getRealDn().getParent();
			
			SimpleDn parentSDN = new SimpleDn(parentDn);
			// OUs take precedence over containers for the same parent DN. A computer whose parent
			// is found in neither query stays without an org unit.
			OrgUnit ou = ouQuery.getManagedElement(parentSDN);
			if (ou == null) {
				ou = containerQuery.getManagedElement(parentSDN);
			}
			if (ou != null) {
				ou.assocAddConcreteComponentPartComponent(cs);
			}

			reportAvailableProbeAttributes(entry, ProbeAttributeTarget.COMPUTER_SYSTEM);
		}

		// Stores the map and releases the raw LDAP entries and cached searches. Repeated calls
		// return this map.
		return setManagedElements(result);
	}

}
