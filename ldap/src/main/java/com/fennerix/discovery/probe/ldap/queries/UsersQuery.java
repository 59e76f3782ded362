/*
 * Reads user entries from the directory and turns them into Account elements linked into the
 * model. performQuery runs the subtree search built by getSearchRequests. toManagedElements
 * converts each entry into an LDAPUser and then an Account, and links accounts to the hosting
 * service, to their manager account and to the org unit or container that holds them. It calls the
 * service query's toManagedElements itself, but only reads elements from the OU and container
 * queries through getManagedElement. The base class caches the built map and returns it on later
 * calls.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.account.AccountManagementService;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.elements.ElementFactory;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPObjectIdType;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPUser;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.ldap.ad.ADUser;
import com.fennerix.model.CachingModelInstanceImpl;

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

public class UsersQuery extends AbstractQuery<Account> {

    public final ServiceQuery serviceQuery;

    public final OUQuery ouQuery;

    public final ContainerQuery containerQuery;

    /**
     * Consulted only for the ignore-disabled-users setting; the searches themselves go through
     * getLdapService().
     */
    private CachingLDAPService cachingService;

    public UsersQuery(TranslateContext translateContext, CachingLDAPService ldapService,
            CachingLDAPService cachingService, ServiceQuery serviceQuery, OUQuery ouQuery,
            ContainerQuery containerQuery) {

        super(translateContext, ldapService);
        this.serviceQuery = serviceQuery;
        this.ouQuery = ouQuery;
        this.containerQuery = containerQuery;
        this.cachingService = cachingService;

        if (cachingService.getIgnoreDisabledUsers()) {
            log.debug("Ignoring disabled users");
        }
    }

    @Override
    public boolean requestsUseBaseDn() {
        return false;
    }

    @Override
    public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {

        List<SearchRequest> requests = new ArrayList<SearchRequest>();

        SearchRequest req = new SearchRequestImpl();

        req.setBase(new Dn(getLdapService().getBaseDn()));
        // When there is no users filter, no filter is set on the request at all.
        if (getLdapService().getUsersFilter() != null) {
            try {

                NotNode disabledaccounts = null;

                if (cachingService.getIgnoreDisabledUsers()) {
                    // When disabled users are ignored, this builds an extensible match on
                    // UserAccountControl with value 2 and the given matching rule, then negates it
                    // so it can be added to the users filter.
                    int userAccountControlDisable = 2;
                    String disabledAccountsFilterString =
                            FilterBuilder.extensible("UserAccountControl",
                                    String.valueOf(userAccountControlDisable))
                                    .setMatchingRule("1.2.840.113556.1.4.803").toString();

                    ExprNode disabledNotFilterNode =
                            FilterParser.parse(disabledAccountsFilterString.getBytes());

                    disabledaccounts = new NotNode(disabledNotFilterNode);

                }

                ExprNode usersFilterNode =
                        FilterParser.parse(Strings.getBytesUtf8(getLdapService().getUsersFilter()));

                // The negation is ANDed with the users filter. An AND filter such as (&(a=1)(b=2))
                // gets it as an extra child. Any other filter, such as (objectClass=user), is
                // wrapped in a new AND together with it; that AND has a single child when disabled
                // users are kept.
                if (usersFilterNode instanceof AndNode) {
                    AndNode andNode = (AndNode) usersFilterNode;
                    if (disabledaccounts != null) {
                        andNode.addNode(disabledaccounts);
                    }
                } else {
                    AndNode newAndNode = new AndNode();
                    newAndNode.addNode(usersFilterNode);
                    if (disabledaccounts != null) {
                        newAndNode.addNode(disabledaccounts);
                    }
                    usersFilterNode = newAndNode;
                }

                req.setFilter(usersFilterNode);
            } catch (ParseException pe) {
                // If the filter cannot be parsed, the raw string is set instead, and the
                // disabled-account exclusion is then not applied.
                log.debug("Failed to create user filter: " + pe.getMessage(), pe);
                req.setFilter(getLdapService().getUsersFilter());
            }
        }
        req.setScope(SearchScope.SUBTREE);

        requests.add(req);
        return requests;
    }

    @Override
    protected List<LDAPEntry> performQuery() throws LDAPServiceException {

        try {
            List<LDAPEntry> results = new ArrayList<LDAPEntry>();
            // Requests pass through applySearchBaseDns and each search is labelled with the class
            // simple name. The results of all searches are concatenated, and any failure,
            // including one while building the requests, is rethrown as LDAPServiceException.
            for (SearchRequest launchRequest : applySearchBaseDns(getSearchRequests())) {
                results.addAll(getLdapService().search(this.getClass().getSimpleName(),
                        launchRequest));
            }
            return results;
        } catch (Exception e) {
            throw new LDAPServiceException("Failed to execute query: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<SimpleDn, Account> toManagedElements(CachingModelInstanceImpl systemModel) {

        final Map<SimpleDn, Account> managedElements = getManagedElements();
        if (managedElements != null) {
            return managedElements;
        }

        final Map<SimpleDn, Account> me = new HashMap<SimpleDn, Account>();
        // Maps each account by its entry Dn string, so manager values can be resolved to accounts
        // in this result; the key is the exact string with no case normalization.
        final Map<String, Account> managedDnElements = new HashMap<String, Account>();
        // hostingService
        AccountManagementService hostingService = null;
        // This call builds the service element if it does not exist yet. Its map holds at most one
        // service, and none when the service already existed in the model.
        Collection<AccountManagementService> hostingServices =
                serviceQuery.toManagedElements(systemModel).values();

        // use the first hosting service
        if (!hostingServices.isEmpty()) {
            hostingService = hostingServices.iterator().next();
        }

        for (LDAPEntry entry : getQueryResult().values()) {

            LDAPUser user = toLDAPUser(getServiceType(), getIdType(), entry);

            Account acc = toAccount(systemModel, getServiceType(), user);

            // set as dependent to the hosting service
            if (acc != null) {

                me.put(entry.getSimpleDn(), acc);

                if (hostingService != null) {
                    hostingService.assocAddHostedDependencyDependent(acc);
                }

                // remember the account by Dn for the manager lookup
                managedDnElements.put(entry.getDn(), acc);
            }

            reportAvailableProbeAttributes(entry, ProbeAttributeTarget.USER_ACCOUNT);
        }

        // check the managed by value
        for (Account acc : me.values()) {
            Object manager = acc.getCustomAttribute("manager");
            // Only a non-empty collection value is followed. Its first element must be a String Dn
            // that exactly matches an entry of this query; otherwise no manager link is made.
            if (manager instanceof Collection && !((Collection<?>) manager).isEmpty()) {
                manager = ((Collection<?>) acc.getCustomAttribute("manager"))
                        .iterator().next();
                if (manager instanceof String) {
                    // get manager account
                    Account managerAcc = managedDnElements.get(manager);
                    if (managerAcc != null) {
                        acc.assocAddConcreteComponentGroupComponent(managerAcc);
                    }
                }
            }

        }

        // check for superior org unit
        for (Map.Entry<SimpleDn, Account> accountEntry : me.entrySet()) {
            // The parent Dn of each account is looked up first among org units, then among
            // containers; for cn=x,ou=sales,dc=corp the parent is ou=sales,dc=corp. An account
            // found under neither stays unlinked.
            Account account = accountEntry.getValue();
            // get the parent Dn to figure out the org unit
            Dn parentDn = accountEntry.getKey().toDn().getParent();
            // get the org unit for the parent Dn
            OrgUnit ou = ouQuery.getManagedElement(new SimpleDn(parentDn));
            if (ou == null) {
                ou = containerQuery.getManagedElement(new SimpleDn(parentDn));
            }
            if (ou != null) {
                ou.assocAddConcreteComponentPartComponent(account);
            }
        }

        return setManagedElements(me);
    }

    public static LDAPUser toLDAPUser(LDAPServiceType serviceType, LDAPObjectIdType idType,
            LDAPEntry entry) {

        if (entry == null) {
            return null;
        }
        LDAPUser user = null;
        // AD entries become ADUser and all others plain LDAPUser; a null entry gives null.
        if (serviceType == LDAPServiceType.AD) {
            user = new ADUser(serviceType, idType, entry);
        } else {
            user = new LDAPUser(serviceType, idType, entry);
        }
        return user;
    }

    public Account toAccount(CachingModelInstanceImpl systemModel, LDAPServiceType serviceType,
            LDAPUser user) {

        Account acc = null;

        if (user != null) {
            String id = null;
            // AD accounts are keyed by GUID and all others by Dn, which gives instance ids of the
            // form serviceType.usr.id, such as AD.usr.<guid>. When there is no id, no account is
            // created.
            if (user instanceof ADUser) {
                id = ((ADUser) user).getGUID();
            } else {
                id = user.getDn();
            }

            if (id != null) {
                acc = ElementFactory.toAccount(serviceType + ".usr." + id, systemModel, user,
                        getProbeAttributes(ProbeAttributeTarget.USER_ACCOUNT));
            }
        }

        return acc;
    }

}
