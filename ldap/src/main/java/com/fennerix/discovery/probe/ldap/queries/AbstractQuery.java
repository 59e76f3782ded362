package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.LdapAttributeReader;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.ldap.impl.LdapValueUtil;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * An abstract class that eases the task of performing an LDAP query.
 */
public abstract class AbstractQuery<T extends ManagedElement> {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Stays null until setManagedElements runs. Subclasses treat a non-null value as "already
	 * translated" and return it unchanged.
	 */
	private Map<SimpleDn, T> managedElements;

	private TranslateContext context;

	private CachingLDAPService ldapService;

	/**
	 * Keys are lower-cased DNs, and insertion order follows the search results. This is set to
	 * null once setManagedElements runs.
	 */
	private Map<String, LDAPEntry> queryResult = new LinkedHashMap<>();

	private boolean queryPerformed = false;

	public AbstractQuery(final TranslateContext context, final CachingLDAPService ldapService) {
		this.ldapService = ldapService;
		this.context = context;
	}

	/**
	 * Reports each attribute of the entry to the handler under a normalized name. This does
	 * nothing when there is no handler. Any exception stops the remaining attributes and is only
	 * logged.
	 */
	protected void reportAvailableProbeAttributes(final LDAPEntry entry, ProbeAttributeTarget target) {
		final ProbeAttributeHandler handler = context.getProbeAttributesHandler();
		if (handler == null) {
			return;
		}

		try {
			for (String attributeName : entry.getAttributeNames()) {
				// The range form is resolved first, so the rename lookup below sees the
				// already-resolved name. Swapping the two steps changes which name is reported.
				final String rangeAttributeName = LdapValueUtil.getRangeAttributeName(attributeName);
				if (rangeAttributeName != null) {
					attributeName = rangeAttributeName;
				}

				final String renamedAttrName = LdapValueUtil.getRenamedAttributeName(attributeName);
				if (renamedAttrName != null) {
					attributeName = renamedAttrName;
				}
				
				handler.reportAvailableAttribute(target, attributeName, new LdapAttributeReader(entry, attributeName), null);
			}
		} catch (Exception e) {
			log.error("Failed to report available attributes", e);
		}
	}

	/**
	 * If given a query that doesn't use a specific search base, this will add the given search bases to the queries.
	 */
	public List<SearchRequest> applySearchBaseDns(List<SearchRequest> searchRequests) throws LdapInvalidDnException {
		// Queries whose requests carry their own base DN are passed through unchanged, so
		// configured search bases never apply to them.
		if (requestsUseBaseDn()) {
			return searchRequests;
		}

		Set<String> searchBaseDns = ldapService.getLdapServiceSettings().getSearchBaseDns();
		// A null request list, or no configured search bases, returns the input as is.
		if ((searchRequests == null) || (searchBaseDns == null) || (searchBaseDns.isEmpty())) {
			return searchRequests;
		}

		// The result is the cross product of requests and bases. For example, 2 requests and 3
		// search bases give 6 requests.
		List<SearchRequest> result = new ArrayList<>();
		for (SearchRequest request : searchRequests) {
			for (String baseDn : searchBaseDns) {
				result.add(LDAPUtil.copySearchRequest(request).setBase(new Dn(baseDn)));
			}
		}
		return result;
	}


	/**
	 * A null assocClass matches any association. Otherwise the class must match exactly, so
	 * subclasses do not count.
	 */
	protected boolean doesAssocExist(final ManagedElement startComponent, final ManagedElement endComponent, final Class<? extends AssociationClass> assocClass) {
		for (AssociationClass assoc : startComponent.getAssociations()) {
			if ((assocClass == null) || (assocClass.equals(assoc.getClass()))) {
				if (Objects.equals(assoc.getOtherEnd(startComponent), endComponent)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns a managed element from this entry's context.
	 */
	public ManagedElement getElementByDn(Class<? extends ManagedElement> elementClass, Dn objectDn) {
		return context.getElementByDn(elementClass, objectDn);
	}

	/**
	 * Returns a managed element from this entry's context.
	 */
	public ManagedElement getElementByDn(Class<? extends ManagedElement> elementClass, String objectDn) {
		return context.getElementByDn(elementClass, objectDn);
	}

	public LDAPObjectIdType getIdType() {
		if (ldapService != null) {
			return ldapService.getIdType();
		}
		// With no LDAP service, this falls back to the latest id type.
		return LDAPObjectIdType.getLatest();
	}

	public CachingLDAPService getLdapService() {
		return ldapService;
	}

	public LDAPServiceSettings getLdapServiceSettings() {
		if (ldapService != null) {
			return ldapService.getLdapServiceSettings();
		}
		return null;
	}

	/**
	 * This method should be called after ToManagedElements was called.
	 */
	public T getManagedElement(final SimpleDn entryDn) {
		// managedElements is null before toManagedElements or setManagedElements, so calling this
		// earlier throws a NullPointerException.
		return getManagedElements().get(entryDn);
	}

	protected Map<SimpleDn, T> getManagedElements() {
		return managedElements;
	}

	public List<ProbeAttribute> getProbeAttributes(final ProbeAttributeTarget target) {
		final ProbeAttributeHandler handler = context.getProbeAttributesHandler();
		if (handler != null) {
			return handler.getProbeAttributesToRead(target);
		}
		return null;
	}

	/**
	 * @return The result of the query (converted to a Map).
	 */
	@SuppressWarnings("unchecked")
	public synchronized Map<String, LDAPEntry> getQueryResult() {
		// The flag is set before the query runs, so a failed query is never retried. Its exception
		// is logged as a warning, and the result stays empty or partial.
		if (!isQueryPerformed()) {
			try {
				setQueryPerformed(true);
				final long before = System.currentTimeMillis();
				List<LDAPEntry> result = performQuery();
				for (LDAPEntry entry : result) {
					// DNs are compared case-insensitively. A duplicate is logged and the later
					// entry replaces the earlier one.
					if (queryResult.get(entry.getDn().toLowerCase()) != null) {
						log.warn("Object with Dn already exists: " + entry.getDn());
					}
					queryResult.put(entry.getDn().toLowerCase(), entry);
				}
				final long after = System.currentTimeMillis();
				log.debug(getClass().getSimpleName() + ": " + queryResult.size() + " entries (" + (after - before) + "ms)");
			} catch (Exception e) {
				log.warn("Failed to get query result", e);
			}
		} else if (queryResult == null) {
			throw new RuntimeException("Cannot access query result after calling toManagedElements");
		}
		return queryResult;
	}

	/**
	 * @return A list of the LDAP search requests that comprise this query. This might be an empty list.
	 * @throws LdapInvalidDnException
	 * @throws LdapException 
	 */
	public abstract List<SearchRequest> getSearchRequests() throws LdapInvalidDnException, LdapException;
	
	public LDAPServiceType getServiceType() {
		if ((ldapService != null) && (ldapService.getLdapServiceSettings() != null)) {
			return ldapService.getLdapServiceSettings().getLdapType();
		}
		return null;
	}


	/**
	 * @return true if this query has been performed
	 */
	public boolean isQueryPerformed() {
		return queryPerformed;
	}

	/**
	 * Queries the LDAP Server.
	 * @return The query result.
	 * @throws LDAPServiceException 
	 */
	protected abstract List<LDAPEntry> performQuery() throws LDAPServiceException;

	/**
	 * Returns true if this query uses a base DN in its search request(s).
	 */
	public abstract boolean requestsUseBaseDn();

	/**
	 * Sometimes the query receives an 'external' map that it can use.
	 */
	public Map<SimpleDn, T> setManagedElements(Map<SimpleDn, T> forestRootDomains) {
		// Only the copy is kept here. The context receives the caller's map itself.
		this.managedElements = new HashMap<>(forestRootDomains);
		context.addElements(forestRootDomains);

		// Clear the query result as we no longer need it
		queryResult = null;
		// The cached searches are cleared using the same base-expanded requests that performQuery
		// ran. Any failure is ignored, because the result is already built.
		try {
			for (SearchRequest request : applySearchBaseDns(getSearchRequests())) {
				ldapService.clearSearch(request);
			}
		} catch (Exception e) {
			// Ignore this
		}

		// Returns the copy, so later changes to the caller's map are not seen here.
		return managedElements;
	}

	/**
	 * Sets the flag whether this query was already performed
	 */
	public void setQueryPerformed(boolean queryPerformed) {
		this.queryPerformed = queryPerformed;
	}

	/**
	 * Converts the query result into a set of managed elements
	 */
	public abstract Map<SimpleDn, T> toManagedElements(CachingModelInstanceImpl instance);
}
