/*
 * Wraps an LDAPService and caches each search's entries in compressed form, keyed by the id
 * LDAPUtil derives from the SearchRequest, so a repeated request is answered without another
 * query. The root DSE is likewise fetched once and kept. The settings getters read the settings
 * taken at construction, stored after their password was cleared. The ignore flags are plain
 * configuration whose getters supply defaults when unset. dispose releases the service and drops
 * the cache, so search and clearSearch must not be called after it.
 */
package com.fennerix.discovery.probe.ldap;

import com.fennerix.discovery.CompressedResults;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPService;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.ldap.impl.LDAPEntryImpl;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.util.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;

public class CachingLDAPService {

	/**
	 * Passed to setTimeLimit, which the search request takes in seconds, so 300 here means five
	 * minutes, not milliseconds.
	 */
	private static final transient int TIMEOUT_SEARCH_SECONDS = 300;	// 5 minutes

	/**
	 * Shared by every instance to compress entry lists into CompressedResults and expand them back
	 * out.
	 */
	private static transient XmlUtil xmlUtil = new XmlUtil(CachingLDAPService.class.getClassLoader());

	private static final transient Logger log =
			LoggerFactory.getLogger(CachingLDAPService.class);

	private LDAPEntryImpl rootDse;
	private transient LDAPService ldapService;
	private LDAPServiceSettings ldapServiceSettings;

	/**
	 * Maps a search id to its compressed entry list; entries leave only through clearSearch or
	 * when dispose drops the whole map, so the cache grows with each distinct request.
	 */
	private Map<String, CompressedResults<List<LDAPEntry>>> searchCache =
			new LinkedHashMap<String, CompressedResults<List<LDAPEntry>>>();

	private String baseInstanceId;
	
	private Boolean ignoreClients;
	private Boolean ignoreServers;
	private Boolean ignoreClientSmartTargets;
	private Boolean ignoreServerSmartTargets;
	private Boolean ignoreDisabledUsers;
	private Boolean ignoreDisabledComputers;
	private Boolean ignoreComputersWithoutOS;


	/**
	 * A null service is accepted: the settings then stay null, and a search with no cached hit
	 * returns an empty list. The stored settings are the result of password(null), not the
	 * service's own settings object.
	 */
	public CachingLDAPService(LDAPService ldapService) {
		this.ldapService = ldapService;
		if (ldapService != null) {
			ldapServiceSettings = ldapService.getSettings();
			if (ldapServiceSettings != null) {
				ldapServiceSettings = ldapServiceSettings.password(null);
			}
		}
	}


	/**
	 * Forces the next search with an equal id to query the server again; removing an id that is
	 * not cached has no effect.
	 */
	public void clearSearch(SearchRequest searchRequest) {
		String id = LDAPUtil.getId(searchRequest);
		searchCache.remove(id);
	}

	/**
	 * The service is disposed and nulled first, then the cache map is set to null rather than
	 * emptied.
	 */
	public void dispose() {
		if (ldapService != null) {
			ldapService.dispose();
			ldapService = null;
		}

		searchCache = null;
	}

	public String getBaseDn() {
		if (getLdapServiceSettings() != null) {
			return getLdapServiceSettings().getBaseDn();
		} else
			return null;
	}

	public String getGroupsFilter() {
		if (getLdapServiceSettings() != null) {
			return getLdapServiceSettings().getGroupsFilter();
		} else
			return null;
	}

	/**
	 * Without a service, the latest id type is reported instead of failing.
	 */
	public LDAPObjectIdType getIdType() {
		if (ldapService != null) {
			return ldapService.getIdType();
		} else
			return LDAPObjectIdType.getLatest();
	}

	protected LDAPEntryImpl getLdapSchema() throws LdapException  {
		if (ldapService != null) {
			return ldapService.getSchema();
		} else
			return null;
	}

	public LDAPServiceSettings getLdapServiceSettings() {
		return ldapServiceSettings;
	}

	/**
	 * Loads the root DSE on the first call and returns the kept entry after that. With no service
	 * it returns null. A failure is rethrown as LDAPServiceException and leaves rootDse null, so
	 * the next call tries again.
	 */
	public LDAPEntryImpl getRootDse() throws LDAPServiceException {
		if ((rootDse == null) && (ldapService != null)) {
			try {
				rootDse = ldapService.getRootDse();
			} catch (Exception e) {
				throw new LDAPServiceException(e.getMessage(), e);
			}
		}

		return rootDse;
	}

	public String getUsersFilter() {
		if (getLdapServiceSettings() != null) {
			return getLdapServiceSettings().getUsersFilter();
		} else
			return null;
	}

	/**
	 * Returns the cached entries when the id is known; otherwise it runs the query, collects the
	 * entries and stores them before returning. With no service and no cache hit it returns a new
	 * empty list that is not cached. Any failure during iteration throws LDAPServiceException and
	 * caches nothing.
	 */
	public List<LDAPEntry> search(String description, SearchRequest searchRequest) throws LDAPServiceException {
		String id = LDAPUtil.getId(searchRequest);

		CompressedResults<List<LDAPEntry>> compressedResults = searchCache.get(id);
		List<LDAPEntry> result = (compressedResults != null) ? compressedResults.getResults(xmlUtil) : null;

		long startTime = System.currentTimeMillis();
		long lastDebugLog = 0;
		if ((result == null) && (ldapService != null)) {
			try {
				searchRequest.setTimeLimit(TIMEOUT_SEARCH_SECONDS);	// seconds
				Iterator<SearchResultEntry> iterator = ldapService.searchAsync(searchRequest);

				result = new ArrayList<LDAPEntry>();

				while (iterator.hasNext()) {
					final SearchResultEntry searchResultEntry = iterator.next();
					// Results that are null or carry no entry are skipped rather than added as
					// nulls.
					if ((searchResultEntry != null) && (searchResultEntry.getEntry() != null)) {
						result.add(ldapService.getLDAPEntry(searchResultEntry));
					}

					long executionTime = System.currentTimeMillis() - startTime;
					// Progress is logged only after 60 seconds and at most every 30. Because
					// lastDebugLog starts at 0, the first entry handled after 60000 ms logs at
					// once, say at 61000 ms, and the next log comes no earlier than about 91000
					// ms.
					if ((executionTime > 60000) && (System.currentTimeMillis() - lastDebugLog > 30000)) {
						log.debug("Query '" + description + "' (" + executionTime + "ms): " + result.size() + " entries");
						lastDebugLog = System.currentTimeMillis();
					}
				}

				searchCache.put(id, new CompressedResults<List<LDAPEntry>>(xmlUtil, result));

			} catch (Exception e) {
				throw new LDAPServiceException(e.getMessage(), e);
			}
		} else if (result == null)
			result = new ArrayList<LDAPEntry>();

		
		return result;
	}

	public String getBaseInstanceId() {
		return baseInstanceId;
	}

	public void setBaseInstanceId(String baseInstanceId) {
		this.baseInstanceId = baseInstanceId;
	}

	/**
	 * Each ignore getter maps an unset flag to its default: true for every flag except disabled
	 * users, which defaults to false.
	 */
	public boolean getIgnoreDisabledComputers() {
		return ignoreDisabledComputers != null ? ignoreDisabledComputers.booleanValue() : true;
	}

	public void setIgnoreDisabledComputers(Boolean ignoreDisabledComputers) {
		this.ignoreDisabledComputers = ignoreDisabledComputers;
	}

	public boolean getIgnoreDisabledUsers() {
		return ignoreDisabledUsers != null ? ignoreDisabledUsers.booleanValue() : false;
	}

	public void setIgnoreDisabledUsers(Boolean ignoreDisabledUsers) {
		this.ignoreDisabledUsers = ignoreDisabledUsers;
	}

	public boolean getIgnoreServers() {
		return ignoreServers != null ? ignoreServers.booleanValue() : true;
	}

	public void setIgnoreServers(Boolean ignoreServers) {
		this.ignoreServers = ignoreServers;
	}

	public boolean getIgnoreClients() {
		return ignoreClients != null ? ignoreClients.booleanValue() : true;
	}

	public void setIgnoreClients(Boolean ignoreClients) {
		this.ignoreClients = ignoreClients;
	}

	public boolean getIgnoreServerSmartTargets() {
		return ignoreServerSmartTargets != null ? ignoreServerSmartTargets.booleanValue() : true;
	}

	public void setIgnoreServerSmartTargets(Boolean ignoreServerSmartTargets) {
		this.ignoreServerSmartTargets = ignoreServerSmartTargets;
	}

	public boolean getIgnoreClientSmartTargets() {
		return ignoreClientSmartTargets != null ? ignoreClientSmartTargets.booleanValue() : true;
	}

	public void setIgnoreClientSmartTargets(Boolean ignoreClientSmartTargets) {
		this.ignoreClientSmartTargets = ignoreClientSmartTargets;
	}


	public boolean getIgnoreComputersWithoutOS() {
		return ignoreComputersWithoutOS != null ? ignoreComputersWithoutOS.booleanValue() : true;
	}

	public void setIgnoreComputersWithoutOS(Boolean value) {
		ignoreComputersWithoutOS = value;	
	}	 
}
