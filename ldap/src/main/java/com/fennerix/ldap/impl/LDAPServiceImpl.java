/*
 * Owns one network connection to a directory and runs searches over it. connect() must come first:
 * it drops any earlier connection, opens and binds a new one, and reads the root DSE into
 * rootDseEntry and rootDse. It may also write a resolved base DN into the shared settings object,
 * and only after a successful bind does it set connection, which searchAsync requires. Searches
 * run through PagedSearch, which re-sends a copy of the request page by page. Every entry turned
 * into an LDAPEntryImpl has its ranged attributes completed by further object-scope searches.
 */
package com.fennerix.ldap.impl;

import com.fennerix.ldap.LDAPConnectionType;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPService;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;

import org.apache.directory.api.ldap.codec.api.DefaultConfigurableBinaryAttributeDetector;
import org.apache.directory.api.ldap.model.cursor.SearchCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.BindRequest;
import org.apache.directory.api.ldap.model.message.BindRequestImpl;
import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.api.ldap.model.message.LdapResult;
import org.apache.directory.api.ldap.model.message.Response;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchResultEntry;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.message.controls.PagedResults;
import org.apache.directory.api.ldap.model.message.controls.PagedResultsImpl;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.directory.ldap.client.api.NoVerificationTrustManager;

/**
 * A directory connection on the Apache Directory LDAP API: Plain, StartTLS or LDAPS, simple bind,
 * root DSE, paged searches and ranged attribute values.
 */
public class LDAPServiceImpl implements LDAPService {

	private static final Logger log = LoggerFactory.getLogger(LDAPServiceImpl.class);

	private static final int PAGE_SIZE = 500;

	/** Longer than the 300 s time limit each search carries. */
	private static final long OPERATION_TIMEOUT_MS = 330000L;

	/** How long closing waits for the unbind request to be written. */
	private static final long UNBIND_TIMEOUT_MS = 2000L;

	/** Returned as bytes, besides the library's defaults (objectSid, objectGUID, ...). */
	private static final String[] BINARY_ATTRIBUTES = { "mS-DS-CreatorSID", "sIDHistory", "mS-DS-ConsistencyGuid",
			"msExchMailboxGuid", "msExchArchiveGUID" };

	/**
	 * Captures the start and end of an option such as ";range=0-1499"; on the last range the end
	 * is "*".
	 */
	private static final Pattern RANGE = Pattern.compile(";range=([0-9]+)-([0-9]+|\\*)", Pattern.CASE_INSENSITIVE);

	private final LDAPServiceSettings settings;
	private final TrustManager trustManager;
	private final boolean autoResolveBaseDn;

	/**
	 * Null until a bind succeeds and again after dispose; searchAsync refuses to run while it is
	 * null.
	 */
	private LdapNetworkConnection connection;
	private BindResponse authResponse;
	private Entry rootDseEntry;
	private LDAPEntryImpl rootDse;

	/**
	 * @param trustManager checks the server's certificate; null accepts any certificate
	 * @param autoResolveBaseDn after connecting, set the settings' base DN from the root DSE
	 */
	public LDAPServiceImpl(LDAPServiceSettings settings, TrustManager trustManager, boolean autoResolveBaseDn) {
		this.settings = settings;
		this.trustManager = trustManager;
		this.autoResolveBaseDn = autoResolveBaseDn;
	}

	/**
	 * Connects (with StartTLS when asked), binds and reads the root DSE.
	 *
	 * @return false when the server refused the bind; {@link #getAuthResponse()} tells why
	 * @throws LDAPServiceException when the server could not be reached or the connection failed
	 */
	public boolean connect(long timeoutMillis) throws LDAPServiceException {
		// Closing first means a failed or refused reconnect leaves no connection behind, not even
		// the previous one.
		dispose();
		final LDAPConnectionType type = settings.getConnectionType();
		final String where = settings.getLdapHost() + ":" + settings.getLdapPort() + " (" + type + ")";
		final LdapConnectionConfig config = new LdapConnectionConfig();
		config.setLdapHost(settings.getLdapHost());
		config.setLdapPort(settings.getLdapPort());
		// This timeout applies while connecting; from the bind on, the connection uses
		// OPERATION_TIMEOUT_MS.
		config.setTimeout(timeoutMillis);
		config.setUseSsl(type == LDAPConnectionType.LDAPS);
		config.setUseTls(type == LDAPConnectionType.StartTLS);
		config.setTrustManagers(trustManager != null ? trustManager : new NoVerificationTrustManager());
		final DefaultConfigurableBinaryAttributeDetector binaryDetector = new DefaultConfigurableBinaryAttributeDetector();
		// Adding these names to the detector makes their values arrive as byte[], so LDAPEntryImpl
		// keeps them binary.
		binaryDetector.addBinaryAttribute(BINARY_ATTRIBUTES);
		config.setBinaryAttributeDetector(binaryDetector);

		final LdapNetworkConnection c = new LdapNetworkConnection(config);
		try {
			if (!c.connect()) {
				throw new LDAPServiceException("Failed to connect to " + where, null);
			}
			c.setTimeOut(OPERATION_TIMEOUT_MS);
			final BindRequest bindRequest = new BindRequestImpl();
			bindRequest.setSimple(true);
			// A null username and password become empty strings. Under the LDAP standard, a simple
			// bind with both empty is an anonymous bind.
			bindRequest.setName(settings.getUsername() != null ? settings.getUsername() : "");
			bindRequest.setCredentials(settings.getPassword() != null ? settings.getPassword() : "");
			authResponse = c.bind(bindRequest);
			// A refused bind is not an exception: the connection is closed, authResponse keeps the
			// reason and false is returned.
			if (authResponse.getLdapResult().getResultCode() != ResultCodeEnum.SUCCESS) {
				log.debug("Bind to " + where + " as " + settings.getUsername() + " refused: "
						+ authResponse.getLdapResult().getResultCode() + " "
						+ authResponse.getLdapResult().getDiagnosticMessage());
				close(c);
				return false;
			}
			// "*" asks for all user attributes and "+" for operational ones, which include the
			// naming contexts read by resolveBaseDn.
			rootDseEntry = c.getRootDse("*", "+");
			rootDse = rootDseEntry != null ? new LDAPEntryImpl(rootDseEntry) : null;
			connection = c;
		} catch (LdapException | RuntimeException e) {
			// Any failure closes the partly set-up connection before the exception leaves, so this
			// path leaves no connection open.
			close(c);
			throw new LDAPServiceException("Failed to connect to " + where + ": " + message(e), e);
		}
		// This runs outside the try, so it only happens after a successful connection. It changes
		// the settings object that the caller passed in.
		if (autoResolveBaseDn) {
			settings.setBaseDn(resolveBaseDn());
			log.debug("Resolved base DN of " + where + ": " + settings.getBaseDn());
		}
		return true;
	}

	/**
	 * defaultNamingContext, else the first naming context made of DC components only, else the
	 * first naming context.
	 */
	private String resolveBaseDn() {
		if (rootDse == null) {
			return null;
		}
		final String defaultContext = rootDse.getObjectAsString("defaultNamingContext");
		if (defaultContext != null && !defaultContext.isBlank()) {
			return defaultContext;
		}
		final Set<String> contexts = rootDse.getObjectAsStrings("namingContexts");
		if (contexts == null || contexts.isEmpty()) {
			return null;
		}
		// With namingContexts "o=Org" and "dc=corp,dc=local" and no defaultNamingContext, the
		// second one is chosen.
		for (String context : contexts) {
			try {
				final Dn dn = new Dn(context);
				// Starting from dn.size() > 0 stops the empty root DN from counting as DC-only,
				// since the loop would not run for it.
				boolean dcOnly = dn.size() > 0;
				for (Rdn rdn : dn) {
					dcOnly &= "dc".equalsIgnoreCase(rdn.getType());
				}
				if (dcOnly) {
					return context;
				}
			} catch (LdapException e) {
				// not a DN
			}
		}
		return contexts.iterator().next();
	}

	/** The response to the last bind. */
	public BindResponse getAuthResponse() {
		return authResponse;
	}

	/** The root DSE's dnsHostName as "name: value", or null. */
	public String getdnsHostName() {
		return rootDseAttribute("dnsHostName");
	}

	/** The root DSE's serverName as "name: value", or null. */
	public String getServerName() {
		return rootDseAttribute("serverName");
	}

	private String rootDseAttribute(String name) {
		final Attribute attribute = rootDseEntry != null ? rootDseEntry.get(name) : null;
		if (attribute == null || attribute.get() == null) {
			return null;
		}
		// Returns the attribute name as the server wrote it plus the first value, for example
		// "dnsHostName: dc1.corp.local".
		return attribute.getUpId() + ": " + attribute.get().getString();
	}

	@Override
	public LDAPServiceSettings getSettings() {
		return settings;
	}

	@Override
	public LDAPObjectIdType getIdType() {
		return LDAPObjectIdType.getLatest();
	}

	@Override
	public LDAPEntryImpl getRootDse() throws LdapException {
		return rootDse;
	}

	@Override
	public LDAPEntryImpl getSchema() throws LdapException {
		// With no subschemaSubentry in the root DSE, or before connect, there is no schema to
		// read.
		final String subschema = rootDse != null ? rootDse.getObjectAsString("subschemaSubentry") : null;
		if (subschema == null) {
			return null;
		}
		final SearchRequest request = new SearchRequestImpl();
		request.setBase(new Dn(subschema));
		// An OBJECT-scope search reads only the subschema entry. objectClasses and attributeTypes
		// are requested by name because they are operational and not returned by default.
		request.setScope(SearchScope.OBJECT);
		request.setFilter("(objectClass=*)");
		request.addAttributes("objectClasses", "attributeTypes");
		final List<LDAPEntryImpl> entries = search(request);
		return entries.isEmpty() ? null : entries.get(0);
	}

	/**
	 * All entries a search finds.
	 */
	public List<LDAPEntryImpl> search(SearchRequest request) throws LdapException {
		final List<LDAPEntryImpl> result = new ArrayList<>();
		final Iterator<SearchResultEntry> it = searchAsync(request);
		// A failure on a later page surfaces here as IllegalStateException from hasNext, not as
		// LdapException.
		while (it.hasNext()) {
			result.add(toEntry(it.next()));
		}
		return result;
	}

	@Override
	public Iterator<SearchResultEntry> searchAsync(SearchRequest request) throws LdapException {
		final LdapNetworkConnection c = connection;
		if (c == null) {
			throw new LdapException("Not connected to " + settings.getLdapHost() + ":" + settings.getLdapPort());
		}
		// The first page is requested in the PagedSearch constructor, so an error sending it
		// throws LdapException from this call.
		return new PagedSearch(c, request);
	}

	@Override
	public LDAPEntry getLDAPEntry(SearchResultEntry entry) {
		return toEntry(entry);
	}

	private LDAPEntryImpl toEntry(SearchResultEntry searchResultEntry) {
		final LDAPEntryImpl entry = new LDAPEntryImpl(searchResultEntry.getEntry());
		// Iterates a copy of the names because mergeRange removes and adds map keys, which would
		// break iteration over the live key set.
		for (String name : new ArrayList<>(entry.attributes.keySet())) {
			if (LdapValueUtil.getRangeAttributeName(name) != null) {
				mergeRange(entry, name);
			}
		}
		return entry;
	}

	/**
	 * Reads the remaining ranges of a ranged attribute ("member;range=0-1499") and stores all values
	 * under the plain name.
	 */
	private void mergeRange(LDAPEntryImpl entry, String rangedName) {
		final String name = LdapValueUtil.getRangeAttributeName(rangedName).toLowerCase(Locale.ROOT);
		// Removing the ranged key first means the merged values end up only under the plain name.
		final List<Object> values = new ArrayList<>(entry.attributes.remove(rangedName));
		String range = rangedName;
		try {
			Matcher m = RANGE.matcher(range);
			// For example, "member;range=0-1499" ends at 1499, so "member;range=1500-*" is
			// requested. A reply "member;range=1500-2999" is appended and the loop asks from 3000.
			// A reply whose range ends in "*" stops the loop.
			while (range != null && m.find() && !"*".equals(m.group(2))) {
				final long next = Long.parseLong(m.group(2)) + 1;
				final SearchRequest request = new SearchRequestImpl();
				request.setBase(entry.getRealDn());
				request.setScope(SearchScope.OBJECT);
				request.setFilter("(objectClass=*)");
				request.addAttributes(name + ";range=" + next + "-*");
				final Iterator<SearchResultEntry> it = searchAsync(request);
				// Reset before reading the reply, so the loop ends if no entry or no matching
				// ranged attribute comes back.
				range = null;
				if (it.hasNext()) {
					final LDAPEntryImpl part = new LDAPEntryImpl(it.next().getEntry());
					// Draining the iterator lets the paged search reach its done response and
					// close its cursor.
					while (it.hasNext()) {
						it.next();
					}
					for (String partName : part.attributes.keySet()) {
						if (name.equalsIgnoreCase(LdapValueUtil.getRangeAttributeName(partName))) {
							range = partName;
							values.addAll(part.attributes.get(partName));
							m = RANGE.matcher(range);
							break;
						}
					}
				}
			}
		} catch (LdapException | RuntimeException e) {
			// On failure, the values read so far are still stored under the plain name, so the
			// entry may hold a partial list.
			log.warn("Failed to read all values of " + name + " of " + entry.getDn() + ": " + message(e));
		}
		final List<Object> plain = entry.attributes.get(name);
		if (plain != null) {
			// Values already stored under the plain name, if any, go first, ahead of the ranged
			// ones.
			values.addAll(0, plain);
		}
		entry.attributes.put(name, values);
	}

	@Override
	public synchronized void dispose() {
		if (connection != null) {
			close(connection);
			connection = null;
		}
	}

	private static void close(LdapNetworkConnection c) {
		try {
			// Only an authenticated connection is unbound, and any error here is ignored so that
			// close() still runs.
			if (c.isAuthenticated()) {
				// the library waits for the write of the unbind request; now and then over TLS it
				// is never reported written, so that wait is kept short
				c.setTimeOut(UNBIND_TIMEOUT_MS);
				c.unBind();
			}
		} catch (Exception e) {
			// closing anyway
		}
		try {
			c.close();
		} catch (Exception e) {
			log.debug("Failed to close LDAP connection: " + e.getMessage());
		}
	}

	private static String message(Throwable e) {
		String message = null;
		// Walks the cause chain for the first non-null message. A wrapper without a message over a
		// cause with "Connection refused" yields "Connection refused"; with no message anywhere,
		// the outer class's simple name is used.
		for (Throwable t = e; t != null && message == null; t = t.getCause()) {
			message = t.getMessage();
		}
		return message != null ? message : e.getClass().getSimpleName();
	}

	/**
	 * Iterates the entries of a search, requesting page after page with the paged results
	 * control until the server's cookie is empty.
	 */
	private static final class PagedSearch implements Iterator<SearchResultEntry> {

		private final LdapNetworkConnection connection;
		private final SearchRequest request;
		/**
		 * One control object serves all pages: fetch sets the next cookie on it and re-sends the
		 * same request.
		 */
		private final PagedResults paging = new PagedResultsImpl();
		private SearchCursor cursor;
		private SearchResultEntry next;
		private boolean done;

		PagedSearch(LdapNetworkConnection connection, SearchRequest original) throws LdapException {
			this.connection = connection;
			// Works on a copy so the paging control is not added to the caller's request.
			this.request = LDAPUtil.copySearchRequest(original);
			paging.setSize(PAGE_SIZE);
			request.addControl(paging);
			cursor = connection.search(request);
		}

		@Override
		public boolean hasNext() {
			// Fetches lazily and at most one entry ahead; once done is set, no more requests are
			// sent.
			if (next == null && !done) {
				next = fetch();
			}
			return next != null;
		}

		@Override
		public SearchResultEntry next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			final SearchResultEntry entry = next;
			next = null;
			return entry;
		}

		private SearchResultEntry fetch() {
			try {
				while (true) {
					if (cursor.next()) {
						final Response response = cursor.get();
						if (response instanceof SearchResultEntry) {
							return (SearchResultEntry) response;
						}
						// Referrals and other non-entry responses are skipped.
						continue;
					}
					final SearchResultDone resultDone = cursor.getSearchResultDone();
					// This page's cursor is closed before the result is checked, so it is also
					// closed on failure.
					cursor.close();
					if (resultDone == null) {
						throw new IllegalStateException("Search in '" + request.getBase() + "' ended without result");
					}
					final LdapResult result = resultDone.getLdapResult();
					if (result.getResultCode() != ResultCodeEnum.SUCCESS) {
						throw new IllegalStateException("Search in '" + request.getBase() + "' for "
								+ request.getFilter() + " failed: " + result.getResultCode() + " "
								+ result.getDiagnosticMessage());
					}
					final PagedResults response = (PagedResults) resultDone.getControl(PagedResults.OID);
					// A missing paged results control or an empty cookie means the last page has
					// been read.
					if (response == null || response.getCookie() == null || response.getCookie().length == 0) {
						done = true;
						return null;
					}
					paging.setCookie(response.getCookie());
					// Sending the same request with the new cookie asks for the next page; the
					// loop then reads its entries.
					cursor = connection.search(request);
				}
			} catch (IllegalStateException e) {
				done = true;
				throw e;
			} catch (Exception e) {
				done = true;
				throw new IllegalStateException("Search in '" + request.getBase() + "' failed: " + message(e), e);
			}
		}
	}
}
