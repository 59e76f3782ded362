/*
 * Turns directory domain entries into Organization model elements. getSearchRequests asks for
 * three things under the service's base DN: every domain entry in the subtree, every sambaDomain
 * entry in the subtree, and the base entry itself. performQuery runs these requests in that order
 * and concatenates the hits. toManagedElements builds one Organization for each result that is not
 * a sambaDomain entry. It copies the entry's attributes, decodes the password flags, folds in
 * policy values from any sambaDomain entry below it, and groups it under the first
 * AccountManagementService that serviceQuery yields.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.user.account.AccountManagementService;
import com.fennerix.cim.user.org.Organization;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.values.DomainPasswordInformation;
import com.fennerix.discovery.probe.ldap.values.ValueUtil;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPUtil;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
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

public class DomainQuery extends AbstractQuery<Organization> {
    public final ServiceQuery serviceQuery;

    public DomainQuery(TranslateContext translateContext, CachingLDAPService ldapService, ServiceQuery serviceQuery) {
        super(translateContext, ldapService);
        this.serviceQuery = serviceQuery;
    }

    @Override
    public boolean requestsUseBaseDn() {
        return true;
    }

    @Override
    public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
        // The OBJECT-scope request with a match-all filter returns only the base entry, so the
        // base entry is processed whatever its object classes are. sambaDomain entries are fetched
        // separately so that toManagedElements can find them by DN.
        List<SearchRequest> ret = new ArrayList<>();
        SearchRequest mainRequest = new SearchRequestImpl();
        mainRequest.setBase(new Dn(getLdapService().getBaseDn()));
        mainRequest.setFilter("(objectClass=domain)");
        mainRequest.setScope(SearchScope.SUBTREE);
        ret.add(mainRequest);

        SearchRequest mainS4uRequest = new SearchRequestImpl();
        mainS4uRequest.setBase(new Dn(getLdapService().getBaseDn()));
        mainS4uRequest.setFilter("(objectClass=sambaDomain)");
        mainS4uRequest.setScope(SearchScope.SUBTREE);
        ret.add(mainS4uRequest);

        SearchRequest mainObjectClassRequest = new SearchRequestImpl();
        mainObjectClassRequest.setBase(new Dn(getLdapService().getBaseDn()));
        mainObjectClassRequest.setFilter("(objectClass=*)");
        mainObjectClassRequest.setScope(SearchScope.OBJECT);
        ret.add(mainObjectClassRequest);

        return ret;
    }

    @Override
    protected List<LDAPEntry> performQuery() throws LDAPServiceException {
        try {
            List<LDAPEntry> ret = new ArrayList<>();
            // applySearchBaseDns may rewrite the requests before they run, and the results of
            // every request are appended to one list. Any exception, checked or not, is rewrapped
            // as an LDAPServiceException whose message carries the cause's message.
            for (SearchRequest searchRequest : applySearchBaseDns(getSearchRequests())) {
                ret.addAll(getLdapService().search(this.getClass().getSimpleName(), searchRequest));
            }
            return ret;
        } catch (Exception e) {
            throw new LDAPServiceException("Failed to execute query: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<SimpleDn, Organization> toManagedElements(CachingModelInstanceImpl modelInstance) {

        // A non-null map means an earlier call already built the elements, so that map is returned
        // and nothing is rebuilt.
        Map<SimpleDn, Organization> ret = getManagedElements();


        if (ret != null) {
            return ret;
        } else {
            ret = new HashMap<>();
        }

        AccountManagementService accountManagementService = null;
        // Only the first service found is used, and accountManagementService stays null when there
        // is none.
        Collection<AccountManagementService> col2 = this.serviceQuery.toManagedElements(modelInstance).values();
        if (!col2.isEmpty()) {
            accountManagementService = col2.iterator().next();
        }
        for (LDAPEntry entry : getQueryResult().values()) {
            if (entry.getObjectClasses() != null && entry.getObjectClasses().contains("sambaDomain")) {
                continue; //skip, sambaDomain entries are merged into their parent domain below
            }
            log.debug("Domain found: " + entry.getRealDn());

            String objectSID = entry.getObjectAsSID("objectsid");

            // A DN of dc=example,dc=com gives "domain.dc=example,dc=com", with "." and the SID
            // appended when objectsid is present.
            String instanceID = "domain." + entry.getDn() + (objectSID != null ? "." + objectSID : "");
            Organization organization = modelInstance.getElement(Organization.class, instanceID);
            // An Organization already registered under this ID is left untouched and is not added
            // to ret.
            if (organization != null) {
                continue;
            }

            organization = new Organization(modelInstance);
            organization.setInstanceID(instanceID);
            organization.setElementName("Domain");
            organization.setProperty("elementLabel", "activedirectory");
            ret.put(entry.getSimpleDn(), organization);
            // The name attribute wins, and dc is used only when name is absent: an entry that
            // carries only dc=example is named "example".
            if (entry.getObjectAsString("name") != null) {
                organization.setName(entry.getObjectAsString("name"));
            }
            if (organization.getName() == null && entry.getObjectAsString("dc") != null) {
                organization.setName(entry.getObjectAsString("dc"));
            }

            organization.assocAddConcreteComponentGroupComponent(accountManagementService);


            // Every attribute that LDAPUtil does not blacklist becomes a custom attribute. A
            // single value is parsed into a typed object, while several values are stored as
            // strings without parsing, and absent or empty value sets are skipped.
            for (String attrName : entry.getAttributeNames()) {
                if (!LDAPUtil.isNotBlacklistedForAutoPopulating(attrName)) {
                    continue;
                }
                Set<String> attrVals = entry.getObjects(attrName);

                if (attrVals == null || attrVals.isEmpty()) {
                    continue;
                }


                if (attrVals.size() == 1) {
                    final String attrVal = attrVals.iterator().next();

                    Object obj = LDAPUtil.parseValue(attrName, attrVal);
                    ValueUtil.setCustomAttribute(organization, attrName, obj);
                } else {
                    ValueUtil.setCustomAttribute(organization, attrName, entry.getObjectAsStrings(attrName));
                }

            }

            // Falls back to the entry's DN when no distinguishedname was copied above, for example
            // because it was blacklisted or missing.
            if (organization.getCustomAttribute("distinguishedname") == null) {
                organization.setCustomAttribute("distinguishedname", entry.getDn());
            }

            // pwdproperties is decoded by DomainPasswordInformation into the names of its set
            // flags.
            Long pS = entry.getObjectAsLong("pwdproperties");
            if (pS != null) {
                DomainPasswordInformation dpi = new DomainPasswordInformation(pS);
                organization.setCustomAttribute("domainpasswordinformation", dpi.getFlagsAsStrings());
            }

            // Each sambaDomain result whose real DN lies under this domain's real DN contributes
            // values. When there are several such entries, the last one scanned overwrites the
            // others.
            for (LDAPEntry s4u : getQueryResult().values()) {
                if (s4u.getObjectClasses() != null && s4u.getObjectClasses().contains("sambaDomain")
                        && s4u.getRealDn().isDescendantOf(entry.getRealDn())) {
                    organization.setCustomAttribute("sambaAlgorithmicRidBase", s4u.getObjectAsLong("sambaAlgorithmicRidBase"));
                    organization.setCustomAttribute("sambaLogonToChgPwd", s4u.getObjectAsLong("sambaLogonToChgPwd"));
                    organization.setCustomAttribute("sambaRefuseMachinePwdChange", s4u.getObjectAsLong("sambaRefuseMachinePwdChange"));
                    organization.setCustomAttribute("sambaForceLogoff", s4u.getObjectAsLong("sambaForceLogoff"));

                    // The value is treated as minutes and negated in 100-nanosecond ticks
                    // (600,000,000 per minute), so 30 becomes -18,000,000,000. A negative input is
                    // clamped to 0 first, so it yields 0 rather than a positive count.
                    Long l2 = s4u.getObjectAsLong("sambaLockoutDuration");
                    if (l2 != null) {
                        if (l2 < 0) {
                            l2 = 0L;
                        }
                        l2 = -600000000L * l2;
                        organization.setCustomAttribute("lockoutduration", l2);
                    }

                    l2 = s4u.getObjectAsLong("sambaLockoutObservationWindow");
                    if (l2 != null) {
                        l2 = -10000000L * l2;
                        organization.setCustomAttribute("lockoutobservationwindow", l2);
                    }

                    organization.setCustomAttribute("lockoutthreshold", s4u.getObjectAsLong("sambaLockoutThreshold"));
                    organization.setCustomAttribute("minpwdlength", s4u.getObjectAsLong("sambaMinPwdLength"));
                    organization.setCustomAttribute("pwdhistorylength", s4u.getObjectAsLong("sambaPwdHistoryLength"));
                    organization.setCustomAttribute("nextrid", s4u.getObjectAsLong("sambaNextUserRid"));

                    l2 = s4u.getObjectAsLong("sambaLockoutObservationWindow");
                    if (l2 != null) {
                        l2 = -600000000L * l2;
                        organization.setCustomAttribute("lockoutobservationwindow", l2);
                    }
                    // Password ages are treated as seconds, at 10,000,000 ticks per second, and
                    // negated, so 86400 becomes -864,000,000,000. Negative inputs clamp to 0
                    // first.
                    l2 = s4u.getObjectAsLong("sambaMaxPwdAge");
                    if (l2 != null) {
                        if (l2 < 0) {
                            l2 = 0L;
                        }
                        l2 = -10000000L * l2;
                        organization.setCustomAttribute("maxpwdage", l2);
                    }

                    l2 = s4u.getObjectAsLong("sambaMinPwdAge");
                    if (l2 != null) {
                        if (l2 < 0) {
                            l2 = 0L;
                        }
                        l2 = -10000000L * l2;
                        organization.setCustomAttribute("minpwdage", l2);
                    }


                }
            }



        }
        // Stores the built map through setManagedElements and returns what that call gives back.
        ret = setManagedElements(ret);
        return ret;
    }
}
