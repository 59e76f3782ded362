/*
 * Builds the one directory-service element for an LDAP server. performQuery reads only the root
 * DSE and issues no search requests. toManagedElements turns that root DSE into an
 * AccountManagementService, a ComputerSystem that provides it and a LAN endpoint. When a target
 * address is known, it also adds an IP endpoint bound to that LAN endpoint. The base class caches
 * the built map, so later callers such as the users query get the same map back and no elements
 * are created twice.
 */
package com.fennerix.discovery.probe.ldap.queries;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.AccountManagementService;
import com.fennerix.discovery.probe.ldap.CachingLDAPService;
import com.fennerix.discovery.probe.ldap.values.ValueUtil;
import com.fennerix.ldap.LDAPEntry;
import com.fennerix.ldap.LDAPServiceException;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.ldap.impl.LDAPEntryImpl;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidDnException;
import org.apache.directory.api.ldap.model.message.SearchRequest;

public class ServiceQuery extends AbstractQuery<AccountManagementService> {

    /**
     * Address the probe connected to; when it is null, no IP endpoint is created.
     */
    private String targetAddress;

    public ServiceQuery(TranslateContext translateContext, CachingLDAPService ldapService,
            String targetAddress) {
        super(translateContext, ldapService);
        this.targetAddress = targetAddress;
    }

    @Override
    public boolean requestsUseBaseDn() {
        return true;
    }

    @Override
    public List<SearchRequest> getSearchRequests() throws LdapException, LdapInvalidDnException {
        // No search requests are returned, because performQuery takes its data from the root DSE
        // instead.
        return Collections.emptyList();
    }

    @Override
    protected List<LDAPEntry> performQuery() throws LDAPServiceException {
        List<LDAPEntry> results = new ArrayList<LDAPEntry>();
        // A missing root DSE gives an empty result rather than an error, so the service can still
        // be built, just with no copied attributes.
        LDAPEntryImpl rootDse = getLdapService().getRootDse();
        if (rootDse != null) {
            results.add(rootDse);
        }
        return results;
    }

    @Override
    public Map<SimpleDn, AccountManagementService> toManagedElements(
            CachingModelInstanceImpl systemModel) {

        // Returns the map built by an earlier call, so repeated calls add no duplicate elements to
        // the model.
        final Map<SimpleDn, AccountManagementService> managedElements = getManagedElements();
        if (managedElements != null) {
            return managedElements;
        }

        Map<SimpleDn, AccountManagementService> me =
                new HashMap<SimpleDn, AccountManagementService>();

        String host = getLdapServiceSettings().getLdapHost();
        Integer port = getLdapServiceSettings().getLdapPort();

        LDAPServiceType serviceType = getLdapServiceSettings().getLdapType();
        // The default id joins type, host and port: an AD service on host dc1 at port 389 gives
        // AD.dc1:389 when the type prints as AD. A base instance id from the service replaces it.
        String id = serviceType + "." + host + ":" + port;
        if (getLdapService().getBaseInstanceId() != null) {
            id = getLdapService().getBaseInstanceId();
        }
        // check that no service element exists yet for this id
        Object ms = systemModel.getElement(AccountManagementService.class, id);
        // When the model already holds a service with this id, nothing is created and the returned
        // map stays empty, so callers find no hosting service.
        AccountManagementService service = null;
        if (ms == null) {
            service = new AccountManagementService(systemModel);
            service.setInstanceID(id);
            service.setName(host + ":" + port);
            // The service is stored under a null key rather than a Dn, and callers such as
            // UsersQuery read it through values().
            me.put(null, service);

            ComputerSystem cs = new ComputerSystem(systemModel);
            cs.setInstanceID("cs." + service.getInstanceID());
            cs.setName(host + ":" + port);
            cs.assocAddServiceAvailableToElementServiceProvided(service);


            // getRootDse() may return null, as performQuery allows, and the attribute may be
            // missing; any exception here just leaves dnshostname unset.
            try {
                cs.setCustomAttribute("dnshostname",
                        getLdapService().getRootDse().getObjectAsString("dnshostname"));
            } catch (Exception e) {
                // ignore
            }

            // endpoint
            LANEndpoint le = new LANEndpoint(systemModel);
            le.setInstanceID(cs.getInstanceID() + ".lan.");
            le.assocSetHostedAccessPointAntecedent(cs);

            if (targetAddress != null) {

                // detect target address
                IPProtocolEndpoint ipPoint = new IPProtocolEndpoint(systemModel);
                ipPoint.setInstanceID(targetAddress);
                if (IPAddressValidator.get().isValidNonLoopbackIPv4(targetAddress)) {
                    ipPoint.setIPv4Address(targetAddress);
                    ipPoint.setProperty("elementLabel", "IPv4");
                } else if (IPAddressValidator.get().isValidNonLoopbackIPv6(targetAddress)) {
                    ipPoint.setIPv6Address(targetAddress);
                    ipPoint.setProperty("elementLabel", "IPv6");
                }
                ipPoint.assocAddBindsToLANEndpointAntecedent(le);
            }

            // Each attribute with at least one value is copied onto the service, with one value
            // passed as a single string and several passed as the whole set.
            for (LDAPEntry entry : getQueryResult().values()) {

                for (String attribute : entry.getAttributeNames()) {
                    Set<String> values = entry.getObjectAsStrings(attribute);
                    if (values != null && !values.isEmpty()) {
                        if (values.size() == 1) {
                            // single value
                            ValueUtil.setCustomAttribute(service, attribute,
                                    values.iterator().next());
                        } else {
                            // multi value attribute
                            ValueUtil.setCustomAttribute(service, attribute, values);
                        }
                    }
                }

            }

            // A single-valued dnshostname was passed above as a String; in that case it replaces
            // host:port as the computer system name, while an absent or multi-valued one leaves
            // the name as it was.
            if (service.getCustomAttribute("dnshostname") instanceof String) {
                cs.setName((String) service.getCustomAttribute("dnshostname"));
            }

        }

        return setManagedElements(me);
    }


}
