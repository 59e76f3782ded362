/*
 * Lists every directory entry under the service's base DN, except entries of the two link-tracking
 * object classes, and logs how many objects exist per object class set. It builds no model
 * elements, because each DN is mapped to null. Since requestsUseBaseDn returns true,
 * applySearchBaseDns leaves the single request unchanged, and configured search bases are not
 * applied. Conversion hands the map to setManagedElements. After that, the stored map is returned
 * and the raw query result is discarded.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.directory.api.ldap.model.entry.StringValue;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.filter.AndNode;
import org.apache.directory.api.ldap.model.filter.EqualityNode;
import org.apache.directory.api.ldap.model.filter.NotNode;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

public class AllObjectsQuery extends AbstractQuery<ManagedElement> {

	public AllObjectsQuery(final TranslateContext context, final CachingLDAPService ldapService) {
		super(context, ldapService);
	}

	@Override
	public boolean requestsUseBaseDn() {
		return true;
	}

	@Override
	public List<SearchRequest> getSearchRequests() throws LdapInvalidDnException {
		final List<SearchRequest> requests = new ArrayList<>();
		
		// All three conditions are ANDed: an entry must have objectClass top and must have neither
		// of the two link-tracking classes.
		final AndNode andNode = new AndNode();
		
		final EqualityNode top = new EqualityNode("objectClass", new StringValue("top")); //$NON-NLS-1$ //$NON-NLS-2$
		andNode.addNode(top);
		
		final EqualityNode linkTrackOMTEntry = new EqualityNode("objectClass", new StringValue("linkTrackOMTEntry")); //$NON-NLS-1$ //$NON-NLS-2$
		final NotNode linkTrackOMTNode = new NotNode(linkTrackOMTEntry);
		andNode.addNode(linkTrackOMTNode);
		
		final EqualityNode linkTrackVolEntry = new EqualityNode("objectClass", new StringValue("linkTrackVolEntry")); //$NON-NLS-1$ //$NON-NLS-2$
		final NotNode linkTrackVolNode = new NotNode(linkTrackVolEntry);
		andNode.addNode(linkTrackVolNode);
		
		final SearchRequest searchRequest = new SearchRequestImpl();
		// The base comes straight from the service, and no search base from the settings replaces
		// it.
		final Dn baseForContainer = new Dn(getLdapService().getBaseDn());
		searchRequest.setBase(baseForContainer);
		searchRequest.setFilter(andNode);
		searchRequest.setScope(SearchScope.SUBTREE);
		requests.add(searchRequest);
		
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
	public Map<SimpleDn, ManagedElement> toManagedElements(final CachingModelInstanceImpl instance) {
		final Map<SimpleDn, ManagedElement> managedElements = getManagedElements();
		if (managedElements != null) {
			return managedElements;
		}

		final Map<SimpleDn, ManagedElement> result = new HashMap<>();
		
		final Map<String, Integer> counter = new HashMap<>();
		
		// Translate all the objects, counting them per object class set
		for (LDAPEntry entry : getQueryResult().values()) {
			// The value is null, so getManagedElement on this query yields null for every DN. Only
			// the key set carries information.
			result.put(entry.getSimpleDn(), null);
			final Set<String> objectClasses = entry.getObjectAsStrings("objectclass");
			if (objectClasses != null) {
				// The key is the Set's string form, so entries whose class sets print alike share
				// one count. For example, three entries listing the same classes give that key the
				// value 3.
				Integer value = counter.get(objectClasses.toString());
				if (value == null) {
					value = 0;
				}
				value++;
				counter.put(objectClasses.toString(), value);
			}
		}
		
		log.debug("Directory service objects found: " + counter);

		// After this call getQueryResult throws, because the result map is set to null while the
		// performed flag stays true.
		return setManagedElements(result);
	}

}
