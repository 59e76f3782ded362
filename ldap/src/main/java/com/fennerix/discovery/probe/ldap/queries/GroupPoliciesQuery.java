/*
 * Turns group policy container entries into PolicyGroup model elements and links them into the
 * domain model. toManagedElements first builds one PolicyGroup for each search hit and links it to
 * the account management service, to that service's computer system, and to any OrgUnit found at
 * the same DN. It then parses the gplink custom attribute of each Organization from domainQuery
 * and each OrgUnit from ouQuery. This records disabled and enforced links and attaches the linked
 * policies. Finally it makes each PolicyGroup a component of the OU or container directly above
 * it. It iterates the managed elements of domainQuery and ouQuery directly, so those queries must
 * have built their elements first.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.ServiceAvailableToElement;
import com.fennerix.cim.policy.PolicyGroup;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.AccountManagementService;
import com.fennerix.cim.user.org.OrgUnit;
import com.fennerix.cim.user.org.Organization;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.elements.ElementFactory;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

public class GroupPoliciesQuery extends AbstractQuery<PolicyGroup> {
    public final ServiceQuery serviceQuery;
    public final OUQuery ouQuery;
    public final ContainerQuery containerQuery;
    public final DomainQuery domainQuery;
    private static Pattern gpLinkPattern = Pattern.compile("\\[LDAP://([^\\[\\];]+);([0-9]+)\\]", Pattern.CASE_INSENSITIVE);


    @Override
    public boolean requestsUseBaseDn() {
        return false;
    }

    @Override
    public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
        List<SearchRequest> ret = new ArrayList<>();
        SearchRequest mainRequest = new SearchRequestImpl();
        mainRequest.setBase(new Dn(getLdapService().getBaseDn()));
        mainRequest.setFilter("(objectClass=groupPolicyContainer)");
        mainRequest.setScope(SearchScope.SUBTREE);
        ret.add(mainRequest);

        return ret;
    }

    public GroupPoliciesQuery(TranslateContext translateContext, CachingLDAPService ldapService, ServiceQuery serviceQuery, DomainQuery domainQuery, OUQuery ouQuery, ContainerQuery containerQuery) {
        super(translateContext, ldapService);
        this.serviceQuery = serviceQuery;
        this.ouQuery = ouQuery;
        this.containerQuery = containerQuery;
        this.domainQuery = domainQuery;
    }

    @Override
    protected List<LDAPEntry> performQuery() throws LDAPServiceException {
        try {
            List<LDAPEntry> ret = new ArrayList<>();
            // Each prepared request runs in turn and the results are concatenated. Any failure is
            // rewrapped as an LDAPServiceException.
            for (SearchRequest searchRequest : applySearchBaseDns(getSearchRequests())) {
                ret.addAll(getLdapService().search(this.getClass().getSimpleName(), searchRequest));
            }
            return ret;
        } catch (Exception e) {
            throw new LDAPServiceException("Failed to execute query: " + e.getMessage(), e);
        }
    }

    @Override
    public Map<SimpleDn, PolicyGroup> toManagedElements(CachingModelInstanceImpl modelInstance) {

        Map<SimpleDn, PolicyGroup> ret = getManagedElements();


        // Returns the cached map when an earlier call already built it.
        if (ret != null) {
            return ret;
        } else {
            ret = new HashMap<>();
        }

        AccountManagementService accountManagementService = null;
        // Only the first AccountManagementService is used, and its ServiceAvailableToElement
        // associations supply the computer system. If several users of the service are
        // ComputerSystems, the last one found wins. When either is null, the matching link below
        // is skipped.
        Collection<AccountManagementService> cs = this.serviceQuery.toManagedElements(modelInstance).values();
        if (!cs.isEmpty()) {
            accountManagementService = cs.iterator().next();
        }
        ComputerSystem computerSystem = null;
        if (accountManagementService != null) {
            for (ServiceAvailableToElement f5 : accountManagementService.getAssociations(ServiceAvailableToElement.class)) {
                if (f5.getUserOfService() instanceof ComputerSystem) {
                    computerSystem = (ComputerSystem) f5.getUserOfService();
                }
            }
        }

        for (LDAPEntry entry : getQueryResult().values()) {
            // The service type prefixes the ID, so a GPO at cn=x,dc=example,dc=com becomes
            // "<serviceType>.gpo.cn=x,dc=example,dc=com".
            final String instanceID = getServiceType() + ".gpo." + entry.getDn();
            PolicyGroup policyGroup = ElementFactory.toGroupPolicy(instanceID, modelInstance, entry);


            ret.put(entry.getSimpleDn(), policyGroup);

            // An OrgUnit registered under the GPO entry's own DN is linked to the policy as the
            // same element.
            ManagedElement parent = getElementByDn(OrgUnit.class, entry.getRealDn());
            if (parent != null) {
                parent.assocAddConcreteIdentitySameElement(policyGroup);
            }

            if (accountManagementService != null) {
                accountManagementService.assocAddHostedDependencyDependent(policyGroup);
            }



            if (computerSystem != null) {
                policyGroup.assocSetPolicyGroupInSystemAntecedent(computerSystem);
            }

        }


        // Every link in each domain's gplink string is processed, and a value that is not a String
        // is ignored.
        for (Map.Entry<SimpleDn, Organization> me3 : domainQuery.getManagedElements().entrySet()) {
            Organization org = me3.getValue();

            Object o4 = org.getCustomAttribute("gplink");
            if (o4 instanceof String) {
                String x4 = (String) o4;
                Matcher m2 = gpLinkPattern.matcher(x4);
                while (m2.find()) {
                    try {
                        // The DN is lowercased before the lookup in ret. A link to a GPO that the
                        // search did not return leaves pg2 null, but its disabled or enforced flag
                        // is still recorded.
                        Dn gpoDn = TranslateContext.toLowerCase(new Dn(m2.group(1)));
                        Integer i3 = Integer.parseInt(m2.group(2));

                        PolicyGroup pg2 = ret.get(new SimpleDn(gpoDn));

                        // Option 1 records the DN in gpLinkDisabled, option 2 records it in
                        // gpLinkEnforced, and any other option records nothing. The set is rebuilt
                        // from the stored collection on each match, so two disabled links leave
                        // both DNs in it.
                        if (i3 == 1) {
                            Set<String> gpLinkDisabled = new HashSet<>();
                            if (org.getCustomAttribute("gpLinkDisabled") instanceof Collection<?>) {
                                for (Object o5 : (Collection<?>) org.getCustomAttribute("gpLinkDisabled")) {
                                    gpLinkDisabled.add(o5.toString());
                                }
                            }
                            gpLinkDisabled.add(gpoDn.toString());
                            org.setCustomAttribute("gpLinkDisabled", gpLinkDisabled);
                        } else if (i3 == 2) {
                            Set<String> gpLinkEnforced = new HashSet<>();
                            if (org.getCustomAttribute("gpLinkEnforced") instanceof Collection<?>) {
                                for (Object o5 : (Collection<?>) org.getCustomAttribute("gpLinkEnforced")) {
                                    gpLinkEnforced.add(o5.toString());
                                }
                            }
                            gpLinkEnforced.add(gpoDn.toString());
                            org.setCustomAttribute("gpLinkEnforced", gpLinkEnforced);
                        }
                        if (pg2 != null) {
                            org.assocAddPolicySetAppliesToElementPolicySet(pg2);
                        }
                    } catch (Exception e) {
                        log.warn("Invalid GPO Dn: " + m2.group(1) + ": " + e.getMessage(), e);
                    }
                }
            }
        }


        // Applies the same gplink handling to the OUs from ouQuery.
        for (Map.Entry<SimpleDn, OrgUnit> me3 : ouQuery.getManagedElements().entrySet()) {
            OrgUnit org = me3.getValue();

            Object o4 = org.getCustomAttribute("gplink");
            if (o4 instanceof String) {
                String x4 = (String) o4;
                Matcher m2 = gpLinkPattern.matcher(x4);
                while (m2.find()) {
                    try {
                        Dn gpoDn = TranslateContext.toLowerCase(new Dn(m2.group(1)));
                        Integer i3 = Integer.parseInt(m2.group(2));

                        PolicyGroup pg2 = ret.get(new SimpleDn(gpoDn));

                        if (i3 == 1) {
                            Set<String> gpLinkDisabled = new HashSet<>();
                            if (org.getCustomAttribute("gpLinkDisabled") instanceof Collection<?>) {
                                for (Object o5 : (Collection<?>) org.getCustomAttribute("gpLinkDisabled")) {
                                    gpLinkDisabled.add(o5.toString());
                                }
                            }
                            gpLinkDisabled.add(gpoDn.toString());
                            org.setCustomAttribute("gpLinkDisabled", gpLinkDisabled);
                        } else if (i3 == 2) {
                            Set<String> gpLinkEnforced = new HashSet<>();
                            if (org.getCustomAttribute("gpLinkEnforced") instanceof Collection<?>) {
                                for (Object o5 : (Collection<?>) org.getCustomAttribute("gpLinkEnforced")) {
                                    gpLinkEnforced.add(o5.toString());
                                }
                            }
                            gpLinkEnforced.add(gpoDn.toString());
                            org.setCustomAttribute("gpLinkEnforced", gpLinkEnforced);
                        }
                        if (pg2 != null) {
                            org.assocAddPolicySetAppliesToElementPolicySet(pg2);
                        }
                    } catch (Exception e) {
                        log.warn("Invalid GPO Dn: " + m2.group(1) + ": " + e.getMessage(), e);
                    }
                }
            }
        }

        for (Map.Entry<SimpleDn, PolicyGroup> me : ret.entrySet()) {
            PolicyGroup pg = me.getValue();
            // Looks up the GPO's parent DN among the OUs. A GPO at cn=x,ou=sales,dc=example,dc=com
            // becomes a part of the OU at ou=sales,dc=example,dc=com when that OU exists.
            Dn elDn = me.getKey().toDn().getParent();
            OrgUnit element = ouQuery.getManagedElement(new SimpleDn(elDn));
            if (element != null) {
                element.assocAddConcreteComponentPartComponent(pg);
            }
        }

        for (Map.Entry<SimpleDn, PolicyGroup> me : ret.entrySet()) {
            PolicyGroup pg = me.getValue();
            Dn elDn = me.getKey().toDn().getParent();
            // Repeats the parent lookup against containerQuery, whose elements are also OrgUnits,
            // so a GPO under a container is attached there.
            OrgUnit element = containerQuery.getManagedElement(new SimpleDn(elDn));
            if (element != null) {

                element.assocAddConcreteComponentPartComponent(pg);
            }
        }


        // Stores the built map, which the next call returns early through getManagedElements.
        ret = setManagedElements(ret);
        return ret;
    }
}
