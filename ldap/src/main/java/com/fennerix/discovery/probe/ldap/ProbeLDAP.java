/*
 * Discovers directory data over LDAP: it binds to a directory server, runs a chain of dependent
 * directory queries, and builds a model of accounts, computers and creator roles, reporting found
 * computers as further smart targets. call() first merges the configured LDAP credentials with the
 * specified target's credential. It then either reuses a previously saved CachingLDAPService or
 * binds with each credential in turn until one connects. getQueries builds one memoized, ordered
 * query list that call() walks twice: first to load entries, which are then saved to the cache,
 * and then to convert them into managed elements. testCredential performs its own independent bind
 * and validation and always disposes that connection. The queries and cachingService fields hold
 * per-run state, and abort() disposes the service of a run in progress.
 */
package com.fennerix.discovery.probe.ldap;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.role.Role;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.DirectoryServiceCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.ldap.queries.AbstractQuery;
import com.fennerix.discovery.probe.ldap.queries.AllObjectsQuery;
import com.fennerix.discovery.probe.ldap.queries.ComputersQuery;
import com.fennerix.discovery.probe.ldap.queries.ContainerQuery;
import com.fennerix.discovery.probe.ldap.queries.DomainQuery;
import com.fennerix.discovery.probe.ldap.queries.GroupPoliciesQuery;
import com.fennerix.discovery.probe.ldap.queries.GroupsQuery;
import com.fennerix.discovery.probe.ldap.queries.OUQuery;
import com.fennerix.discovery.probe.ldap.queries.PSOQuery;
import com.fennerix.discovery.probe.ldap.queries.ServiceQuery;
import com.fennerix.discovery.probe.ldap.queries.TranslateContext;
import com.fennerix.discovery.probe.ldap.queries.UsersQuery;
import com.fennerix.ldap.LDAPBindMethod;
import com.fennerix.ldap.LDAPComputer;
import com.fennerix.ldap.LDAPConnectionType;
import com.fennerix.ldap.LDAPGroupResolveMode;
import com.fennerix.ldap.LDAPResultParser;
import com.fennerix.ldap.LDAPServiceSettings;
import com.fennerix.ldap.LDAPServiceType;
import com.fennerix.ldap.LDAPServiceUtil;
import com.fennerix.ldap.SearchBaseDns;
import com.fennerix.ldap.SimpleDn;
import com.fennerix.ldap.impl.LDAPEntryImpl;
import com.fennerix.ldap.impl.LDAPServiceImpl;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.AssociationClass;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ClassifyUtil;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.setting.ProgramSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.directory.api.ldap.model.message.BindResponse;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchRequest;
import org.apache.directory.api.ldap.model.message.SearchRequestImpl;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;

/**
 * Probe using LDAP to discover users, accounts and Windows/AD hosts etc.
 * */
public class ProbeLDAP extends CustomizableAbstractProbe implements CredentialTester {

  /**
   * Default number of milliseconds to wait for LDAP connection.
   * */
  private static final long DEFAULT_CONNECT_TIMEOUT = 5000L;

  /**
   * Queries that are used by this probe
   * */
  private List<AbstractQuery<? extends ManagedElement>> queries;

  /**
   * Cache service for the current probe run
   * */
  private CachingLDAPService cachingService;

  /**
   * Logger
   * */
  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Lets the base class handle the abort first, then disposes the current run's caching service if
   * one exists; call() checks aborted() between queries and stops early.
   */
  @Override
  public void abort() {
    super.abort();
    if (cachingService != null) cachingService.dispose();
  }

  /**
   * Runs one probe pass. It returns NO_CREDENTIALS, NO_VALID_CREDENTIALS or FAILED when no
   * connection is possible, ABORTED when stopped, the populated model when no target was
   * specified, or an empty model for a specified target.
   */
  @Override
  public ProbeResult call() throws Exception {
    List<DirectoryServiceCredential> credentials = getCredentials("LDAP", DirectoryServiceCredential.class);
    // Stays true unless the target is a SpecifiedTarget. It later decides whether the model is
    // returned and whether an empty all-objects result fails the run.
    boolean targetNotSpecified = true;
    if (getTarget() instanceof SpecifiedTarget) {
      targetNotSpecified = false;
      SpecifiedTarget st = (SpecifiedTarget) getTarget();
      // The target's own credential is added only when its platform is "LDAP", it is a directory
      // credential, and an equal one is not already in the list.
      if (Objects.equals(st.getPlatformName(), "LDAP")) {
        if (st.getCredential() instanceof DirectoryServiceCredential) {
          if (credentials == null) {
            credentials = new ArrayList<>();
          }
          if (!credentials.contains(st.getCredential())) {
            credentials.add((DirectoryServiceCredential) st.getCredential());
          }
        }
      }
    }
    // After merging, an empty list means there is nothing to bind with.
    if (credentials.size() <= 0) {
      return new ProbeResult(ProbeResult.Status.NO_CREDENTIALS, "No credentials");
    }
    // Collects one "credential: message" line per failed credential. It is set to null once a bind
    // succeeds, so the failure check after the loop passes.
    String errors = "";
    // Holds the result code of the latest failed bind. It is used to tell a rejected login apart
    // from other failures when exactly one credential was tried.
    ResultCodeEnum originalResultCode = null;
    boolean connected = false;
    // Defaults for the filter flags. They are replaced from a loaded cache or, after a fresh bind,
    // by any options present on the credential.
    boolean ignoreClients = true;
    boolean ignoreServers = true;
    boolean ignoreDisabledUsers = false;
    boolean ignoreDisabledComps = false;
    boolean ignoreClientSmartTargets = true;
    boolean ignoreServerSmartTargets = true;
    boolean ignoreComputersWithoutOS = true;
    ProbeAttributeHandler pah = getPossibleAttributesHandler();
    try {
      // A service saved by an earlier run makes the credential loop unnecessary; its stored filter
      // flags are restored instead of being read from options.
      cachingService = loadCache(CachingLDAPService.class, null);
      if (cachingService != null) {
        ignoreClients = cachingService.getIgnoreClients();
        ignoreServers = cachingService.getIgnoreServers();
        ignoreDisabledUsers = cachingService.getIgnoreDisabledUsers();
        ignoreDisabledComps = cachingService.getIgnoreDisabledComputers();
        ignoreClientSmartTargets = cachingService.getIgnoreClientSmartTargets();
        ignoreServerSmartTargets = cachingService.getIgnoreServerSmartTargets();
        ignoreComputersWithoutOS = cachingService.getIgnoreComputersWithoutOS();
      }
      if (cachingService == null) {
        // Credentials are tried in list order, and the first one that connects ends the loop
        // through the break at its end.
        for (DirectoryServiceCredential c : credentials) {
          Integer port = null;
          // A missing connection type defaults to LDAPS. A present value must match an enum
          // constant name exactly, because Enum.valueOf is case-sensitive.
          LDAPConnectionType ldapConnectionType = c.getConnectionType() != null ? Enum.valueOf(
              LDAPConnectionType.class, c.getConnectionType()) : null;
          if (ldapConnectionType == null) {
            ldapConnectionType = LDAPConnectionType.LDAPS;
          }
          LDAPBindMethod ldapBindMethod = c.getBindMethod() != null ? Enum.valueOf(LDAPBindMethod.class,
              c.getBindMethod()) : null;
          if (ldapBindMethod == null) {
            ldapBindMethod = LDAPBindMethod.Plain;
          }
          LDAPServiceType ldapServiceType = c.getServiceType() != null ? Enum.valueOf(LDAPServiceType.class,
              c.getServiceType()) : null;
          if (ldapServiceType == null) {
            ldapServiceType = LDAPServiceType.AD;
          }
          /*
           * Get the port
           */
          Option portOption = getOption(c, OptionDef.PORT);
          // A port option counts only within 1..65535. A SpecifiedTarget port overrides it, and
          // without either the default follows the connection type: Plain or StartTLS give 389,
          // LDAPS gives 636.
          if (portOption != null && portOption.getValue() != null && (Integer) portOption.getValue() > 0
              && (Integer) portOption.getValue() <= 65535) {
            port = (Integer) portOption.getValue();
          }
          if (getTarget() instanceof SpecifiedTarget && ((SpecifiedTarget) getTarget()).getPort() != null) {
            port = ((SpecifiedTarget) getTarget()).getPort();
          }
          if (port == null) {
            switch (ldapConnectionType) {
              case Plain:
              case StartTLS:
                port = 389;
                break;
              case LDAPS:
                port = 636;
                break;
              default:
                port = 389;
                break;
            }
          }
          /*
           * Get Search Base Dns
           */
          Option searchBaseDnsOption = getOption(c, OptionDef.SEARCH_BASE_DNS);
          // Stays null unless a search-base option exists; otherwise it is derived from the
          // credential's base DN combined with the option string.
          List<String> possibleBaseDns = null;
          if (searchBaseDnsOption != null) {
            possibleBaseDns = new SearchBaseDns(c.getBaseDn(), (String) searchBaseDnsOption.getValue())
                .getSearchBaseDnStrings();
          }
          if (possibleBaseDns != null && !possibleBaseDns.isEmpty()) {
            log.debug("Using Search Base Dns: " + possibleBaseDns);
          }
          try {
            // A null or blank base DN asks the service to resolve the base DN itself, so only a
            // non-blank value is syntax-checked.
            boolean autoResolveBaseDn = c.getBaseDn() == null || c.getBaseDn().trim().isEmpty();
            /*
             * Check if base dn is valid
             */
            try {
              if (!autoResolveBaseDn) {
                // Parsing into a Dn rejects malformed syntax. The rethrown
                // IllegalArgumentException is caught below and recorded as an EXCEPTION result for
                // this credential.
                new Dn(c.getBaseDn());
              }
            } catch (Exception e) {
              throw new IllegalArgumentException("The specified Base Dn '" + c.getBaseDn() + "' is invalid: "
                  + e.getMessage());
            }
            LDAPServiceSettings ssettings = new LDAPServiceSettings(ldapServiceType, getTarget().getAddress(),
                port, ldapConnectionType, ldapBindMethod, LDAPGroupResolveMode.AUTOMATIC, c.getBaseDn(),
                possibleBaseDns, c.getUsername(), c.getPassword());
            LDAPServiceImpl ldapService = new LDAPServiceImpl(ssettings, null, autoResolveBaseDn);
            // On a failed bind, the server's result code and diagnostic message are recorded and
            // the credential is marked FAILED; continue moves on to the next credential.
            if (!ldapService.connect(DEFAULT_CONNECT_TIMEOUT)) {
              BindResponse authResponse = ldapService.getAuthResponse();
              originalResultCode = authResponse.getLdapResult().getResultCode();
              String err = authResponse.getLdapResult().getResultCode().toString() + ": "
                  + authResponse.getLdapResult().getDiagnosticMessage();
              errors += c + ": " + err + "\n";
              credentialResult(c, new CredentialResult(CredentialResult.Status.FAILED, err));
              continue;
            }
            credentialResult(c, new CredentialResult(CredentialResult.Status.OK));
            LogBuilder logB = log.debugp("Connected to " + getTarget() + ":" + port + " (" + ldapConnectionType
                + ")" + " with " + c);
            logB.p("ldapBindMethod", ldapBindMethod + "");
            logB.p("ldapConnectionType", ldapConnectionType + "");
            logB.p("ldapType", ldapServiceType + "");
            logB.p("ldapHost", getTarget().getAddress() + "");
            logB.p("ldapPort", port);
            logB.log();
            /*
             * Reset errors since we connected
             */
            errors = null;
            cachingService = new CachingLDAPService(ldapService);
            connected = true;
            String baseId = "DS." + getTarget().getAddress();
            try {
              baseId = "DS." + getAddressResolver().getHostAddress(getTarget().getAddress());
            } catch (Exception e) {
              if (ldapService.getdnsHostName() != null && !ldapService.getdnsHostName().trim().isEmpty()) {
                baseId = "DS." + ldapService.getdnsHostName().replace(" ", "").trim();
              }
            }
            /*
             * Get forest base id
             */
            String forestBaseId = ldapService.getRootDse().getObjectAsString("dsServiceName");
            if (forestBaseId != null && !forestBaseId.trim().isEmpty()) {
              /*
               * Use forest base id rather than host
               */
              baseId = forestBaseId.toLowerCase();
            }
            cachingService.setBaseInstanceId(baseId);
            // Each option overrides its flag only when present, and its value is cast to Boolean.
            Option ignoreWinClientsOption = getOption(c, OptionDef.IGNORE_WIN_CLIENT);
            if (ignoreWinClientsOption != null) {
              ignoreClients = (Boolean) ignoreWinClientsOption.getValue();
            }
            Option ignoreWinServerOption = getOption(c, OptionDef.IGNORE_WIN_SERVER);
            if (ignoreWinServerOption != null) {
              ignoreServers = (Boolean) ignoreWinServerOption.getValue();
            }
            Option ignoreClientSmartTargetsOption = getOption(c, OptionDef.IGNORE_CLIENT_SMART_TARGETS);
            if (ignoreClientSmartTargetsOption != null) {
              ignoreClientSmartTargets = (Boolean) ignoreClientSmartTargetsOption.getValue();
            }
            Option ignoreServerSmartTargetsOption = getOption(c, OptionDef.IGNORE_SERVER_SMART_TARGETS);
            if (ignoreServerSmartTargetsOption != null) {
              ignoreServerSmartTargets = (Boolean) ignoreServerSmartTargetsOption.getValue();
            }
            Option ignoreDisabledUsersOption = getOption(c, OptionDef.IGNORE_DISABLED_USERS);
            if (ignoreDisabledUsersOption != null) {
              ignoreDisabledUsers = (Boolean) ignoreDisabledUsersOption.getValue();
            }
            Option ignoreDisabledCompsOption = getOption(c, OptionDef.IGNORE_DISABLED_COMPUTERS);
            if (ignoreDisabledCompsOption != null) {
              ignoreDisabledComps = (Boolean) ignoreDisabledCompsOption.getValue();
            }
            Option ignoreComputersWithoutOS_Option = getOption(c, OptionDef.IGNORE_COMPUTERS_WITHOUT_OS);
            if (ignoreComputersWithoutOS_Option != null) {
              ignoreComputersWithoutOS = (Boolean) ignoreComputersWithoutOS_Option.getValue();
            }
            // Storing the flags on the service lets a later run that loads this cache restore the
            // same filtering without the credential's options.
            cachingService.setIgnoreClients(ignoreClients);
            cachingService.setIgnoreServers(ignoreServers);
            cachingService.setIgnoreDisabledUsers(ignoreDisabledUsers);
            cachingService.setIgnoreDisabledComputers(ignoreDisabledComps);
            cachingService.setIgnoreClientSmartTargets(ignoreClientSmartTargets);
            cachingService.setIgnoreServerSmartTargets(ignoreServerSmartTargets);
            cachingService.setIgnoreComputersWithoutOS(ignoreComputersWithoutOS);
            break;
          } catch (Exception e) {
            credentialResult(c, new CredentialResult(CredentialResult.Status.EXCEPTION, e.getMessage()));
            errors += c + ": " + e.getMessage() + "\n";
          }
        }
        // A non-empty error text means no credential connected. A single credential rejected with
        // INVALID_CREDENTIALS yields NO_VALID_CREDENTIALS; every other case yields FAILED. In both
        // cases the final newline is trimmed.
        if (errors != null && !errors.isEmpty()) {
          if (credentials.size() == 1 && originalResultCode != null
              && Objects.equals(originalResultCode, ResultCodeEnum.INVALID_CREDENTIALS)) {
            return new ProbeResult(ProbeResult.Status.NO_VALID_CREDENTIALS, errors.replaceAll("\n$", ""));
          }
          return new ProbeResult(ProbeResult.Status.FAILED, errors.replaceAll("\n$", ""));
        }
      }
      /*
       * LDAP Computers by host name (smart targets)
       */
      Map<String, LDAPComputer> ldapComputers = new HashMap<String, LDAPComputer>();
      /*
       * Get queries and execute them
       */
      TranslateContext translateContext = new TranslateContext(pah);
      // The service is non-null here either because it was loaded from cache or because a bind
      // just succeeded; otherwise execution falls through to the EXCEPTION result after the
      // finally block.
      if (cachingService != null) {
        try {
          /*
           * Load Naming Context/Base Dn's
           */
          Set<String> contexts = null;
          // The naming contexts are only logged, and any failure while reading them is ignored.
          contexts = cachingService.getRootDse() != null ? cachingService.getRootDse().getObjectAsStrings(
              "namingContexts")
              : null;
          if (contexts != null) {
            log.debug("Naming contexts: " + contexts);
          }
        } catch (Exception e) {}
        CachingModelInstanceImpl instance = new CachingModelInstanceImpl(true);
        // First pass: each query loads its entries into the caching service. A failing query is
        // logged and does not stop the rest, and an abort ends the pass.
        for (AbstractQuery<? extends ManagedElement> query : getQueries(translateContext, cachingService)) {
          if (aborted()) {
            break;
          }
          try {
            /*
             * Load the entries from LDAP (we call toManagedElements later)
             */
            query.getQueryResult();
          } catch (Exception e) {
            log.error("Failed to execute query: " + e.getMessage(), e);
          }
        }
        /*
         * Save the loaded entries to the cache
         */
        if (cachingService != null && connected) {
          saveCache(cachingService, null);
        }
        // Set when a users, groups or domain query yields no objects; it later triggers a rootDSE
        // and schema dump for diagnosis.
        boolean emptyResult = false;
        // LDAP Distinguished Name <-> Account (users and groups)
        Map<String, Account> knownUsers = new HashMap<>();
        // LDAP UserID/SID <-> Account (users and groups)
        Map<String, Account> knownUsersBySid = new HashMap<>();
        // Managing account DN <-> ComputerSystem
        Map<String, List<ComputerSystem>> accCompSystem = new HashMap<String, List<ComputerSystem>>();
        // Creator SID <-> ComputerSystem
        Map<String, List<ComputerSystem>> accCompSystemListBL = new HashMap<String, List<ComputerSystem>>();
        // ObjectSID <-> ComputerSystem
        Map<String, ComputerSystem> accCompSystemBySId = new HashMap<String, ComputerSystem>();
        try {
          /*
           * Execute queries and convert to objects
           */
          for (AbstractQuery<? extends ManagedElement> query : getQueries(translateContext, cachingService)) {
            if (aborted()) {
              break;
            }
            try {
              Map<SimpleDn, ? extends ManagedElement> objects = query.toManagedElements(instance);
              // From the computers query, the FQDN-keyed host map is kept for smart targets. Each
              // ComputerSystem is also indexed three ways: by its managedby DN, by its creator SID
              // (as a list), and by its own objectsid.
              if (query instanceof ComputersQuery) {
                /*
                 * Keep track of computers for later
                 */
                ldapComputers.putAll(((ComputersQuery) query).getHostsMap());
                for (Map.Entry<SimpleDn, ? extends ManagedElement> ens : objects.entrySet()) {
                  if (ens.getValue() instanceof ComputerSystem) {
                    ComputerSystem cs = (ComputerSystem) ens.getValue();
                    String managedBy = (String) cs.getCustomAttribute("managedby");
                    if (managedBy != null) {
                      List<ComputerSystem> dep = accCompSystem.get(managedBy);
                      if (dep == null) {
                        dep = new ArrayList<ComputerSystem>(1);
                        accCompSystem.put(managedBy, dep);
                      }
                      dep.add(cs);
                    }
                    String creatorSId = (String) cs.getCustomAttribute("ms-ds-creatorsid");
                    if (creatorSId != null) {
                      List<ComputerSystem> dep2 = accCompSystemListBL.get(creatorSId);
                      if (dep2 == null) {
                        dep2 = new ArrayList<ComputerSystem>(1);
                        accCompSystemListBL.put(creatorSId, dep2);
                      }
                      dep2.add(cs);
                    }
                    String objectSId = (String) cs.getCustomAttribute("objectsid");
                    if (objectSId != null) {
                      accCompSystemBySId.put(objectSId, cs);
                    }
                  }
                }
              }
              // For users, each Account is indexed by distinguishedname and by its user ID. The
              // user ID index is matched against computer creator SIDs later.
              if ((query instanceof UsersQuery) || (query instanceof GroupsQuery) || (query instanceof DomainQuery)) {
                if (objects == null || objects.isEmpty()) {
                  emptyResult = true;
                }
                if (query instanceof UsersQuery) {
                  /*
                   * Keep track of users and groups for later
                   */
                  for (Map.Entry<SimpleDn, ? extends ManagedElement> ens : objects.entrySet()) {
                    if (ens.getValue() instanceof Account) {
                      Account a = (Account) ens.getValue();
                      Object dn = a.getCustomAttribute("distinguishedname");
                      if (dn != null) {
                        knownUsers.put((String) dn, a);
                      }
                      String userId = a.getUserID();
                      if (userId != null) {
                        knownUsersBySid.put(userId, a);
                      }
                    }
                  }
                }
              }
              // Only without a specified target, an empty all-objects result ends the run with
              // FAILED and lists the domains suggested by the rootDSE. That query exists only when
              // its program setting is on, and the return still runs the finally blocks.
              if (targetNotSpecified) {
                /*
                 * We'll not stop the probe even if we didn't find anything
                 * if a specific target was specified
                 */
                if (query instanceof AllObjectsQuery && (objects == null || objects.isEmpty())) {
                  return new ProbeResult(ProbeResult.Status.FAILED, "No results. Wrong base dn? Potential base dns: "
                      + LDAPServiceUtil.getPossibleDomains(cachingService.getRootDse()));
                }
              }
            } catch (Exception e) {
              log.error("Failed to process query: " + e.getMessage(), e);
            }
          }
        } finally {
          /*
           * Set managedByUser for all ComputerSystems
           */
          for (Map.Entry<String, List<ComputerSystem>> managedByCompsysEn : accCompSystem.entrySet()) {
            // Runs in a finally block, so links are built even after an early return or an abort.
            // A computer whose managedby DN matches a known account gets that account as a
            // component; a DN with no matching account is skipped.
            if (knownUsers.containsKey(managedByCompsysEn.getKey())) {
              Account a = knownUsers.get(managedByCompsysEn.getKey());
              for (ComputerSystem cs : managedByCompsysEn.getValue()) {
                cs.assocAddConcreteComponentPartComponent(a);
              }
            }
          }
          /*
           * Set ms-ds-creator-sid
           */
          for (Map.Entry<String, List<ComputerSystem>> mscreatorEn : accCompSystemListBL.entrySet()) {
            // A creator SID is resolved first against user accounts and only then against computer
            // objectsids. Each creator gets one Role with ID "<creator instanceID>.ldapcreator"
            // and name "ADCreator", with the creator as member. Every created computer becomes a
            // target of that role. Example: two computers created by one user share a single role
            // with two targets.
            String creatorSId = mscreatorEn.getKey();
            if (knownUsersBySid.containsKey(creatorSId) && knownUsersBySid.get(creatorSId) != null) {
              Account account = knownUsersBySid.get(creatorSId);
              for (ComputerSystem comp : mscreatorEn.getValue()) {
                Role r = null;
                String roleId = account.getInstanceID() + ".ldapcreator";
                r = instance.getElement(Role.class, roleId);
                if (r == null) {
                  r = new Role(instance);
                  r.setInstanceID(roleId);
                  r.setElementName("ADCreator");
                  r.assocAddMemberOfCollectionMember(account);
                }
                // Because the role is fetched again for each computer, this check keeps a computer
                // from being linked twice to the same role.
                boolean found = doesAssocExist(r, comp, null);
                if (!found) {
                  r.assocAddRoleLimitedToTargetTargetElement(comp);
                }
              }
            } else if (accCompSystemBySId.containsKey(creatorSId) && accCompSystemBySId.get(creatorSId) != null) {
              ComputerSystem creatorComputer = accCompSystemBySId.get(creatorSId);
              for (ComputerSystem target : mscreatorEn.getValue()) {
                Role r = null;
                String roleId = creatorComputer.getInstanceID() + ".ldapcreator";
                r = instance.getElement(Role.class, roleId);
                if (r == null) {
                  r = new Role(instance);
                  r.setInstanceID(roleId);
                  r.setElementName("ADCreator");
                  r.assocAddMemberOfCollectionMember(creatorComputer);
                }
                boolean found = doesAssocExist(r, target, null);
                if (!found) {
                  r.assocAddRoleLimitedToTargetTargetElement(target);
                }
              }
            }
          }
          // Drops the indexes so they can be collected before smart-target processing; the
          // computer host map is still needed.
          knownUsers = null;
          knownUsersBySid = null;
          accCompSystem = null;
          accCompSystemBySId = null;
          try {
            // The dump runs only after a fresh bind in this run that returned empty users, groups
            // or domain results; dump errors are only logged.
            if (emptyResult && connected) {
              dumpRootDSEToLog(cachingService.getRootDse());
              dumpSchemaToLog(cachingService.getLdapSchema());
            }
          } catch (Exception e) {
            log.error("Failed to dump LDAP schema", e);
          }
        }
        /*
         * Look for smart targets
         */
        queries = null;
        // Clears the memoized query list first, so a later run rebuilds it. Each FQDN from the
        // computers query is then classified by its OS string. Without an address resolver, no
        // smart targets are reported.
        if (getAddressResolver() != null) {
          int clientCounter = 0;
          int serverCounter = 0;
          int unknownOsCounter = 0;
          Set<String> unknownOsStrings = new HashSet<String>();
          for (Map.Entry<String, LDAPComputer> ens : ldapComputers.entrySet()) {
            LDAPComputer comp = ens.getValue();
            String fqdn = ens.getKey();
            String osString = comp.getOperatingSystem();
            boolean isClient = ClassifyUtil.isClientOS(osString);
            boolean isServer = ClassifyUtil.isServerOS(osString);
            boolean isWindows = ClassifyUtil.isWindowsOS(osString);
            // A client OS is counted and skipped if client targets are ignored; a server OS
            // likewise. An OS that classifies as both is counted twice and skipped if either flag
            // is set. An unclassified OS is skipped only when both flags are set.
            if (isClient) {
              clientCounter++;
              /*
               * Do we want client smart targets?
               */
              if (ignoreClientSmartTargets) continue;
            }
            if (isServer) {
              serverCounter++;
              /*
               * Do we want server smart targets?
               */
              if (ignoreServerSmartTargets) continue;
            }
            if (!isClient && !isServer) {
              /*
               * Neither client nor server (networking device, etc.)
               */
              unknownOsCounter++;
              if (osString != null) {
                unknownOsStrings.add(osString);
              }
              /*
               * Should we skip these?
               */
              if (ignoreClientSmartTargets && ignoreServerSmartTargets) continue;
            }
            // Windows hosts are reported with the Windows platform spec, and all others with no
            // spec.
            if (isWindows) {
              foundTarget(new Target(fqdn), PlatformTargetSpec.FOUND_WINDOWS);
            } else {
              foundTarget(new Target(fqdn), null);
            }
          }
          // The "new smart targets" figure is the total computer count, including hosts skipped by
          // the flags.
          log.debug("Found " + ldapComputers.size() + " new smart targets (" + clientCounter + " clients, "
              + serverCounter + " servers). " + "Found clients will " + (ignoreClientSmartTargets ? "*not* " : "")
              + "be reported as smart targets. " + "Found servers will " + (ignoreServerSmartTargets ? "*not* " : "")
              + "be reported as smart targets. "
              + (unknownOsCounter > 0 ? "Number of unknown: " + unknownOsCounter + " " + unknownOsStrings : ""));
        }
        /*
         * We're done
         */
        if (aborted()) {
          // An abort noticed at this point discards the model even though both passes may have
          // finished.
          return new ProbeResult(ProbeResult.Status.ABORTED);
        }
        /*
         * Report attributes
         */
        if (pah != null) {
          // Reports the attributes collected by the handler through the translate context during
          // conversion.
          pah.reportAvailableAttributes();
        }
        /*
         * Free memory
         */
        if (instance != null) {
          // Frees the instance's memory before it is returned to the caller.
          instance.freeMemory();
        }
        // With a specified target, the queries still run and the cache is still saved, but an
        // empty model is returned instead of the collected one.
        if (targetNotSpecified) {
          /*
           * Only return data when no specific target was specified
           * */
          return new ProbeResult(instance);
        }
        /*
         * Don't return data
         */
        log.debug("Probe run on " + getTarget() + ", returning empty model.");
        return new ProbeResult(new ModelInstanceImpl());
      }
    } finally {
      // Disposes the service on every exit path, whether it was loaded from cache or created by
      // this run.
      if (cachingService != null) {
        cachingService.dispose();
      }
    }
    // Reached only when no service exists after the setup block.
    return new ProbeResult(ProbeResult.Status.EXCEPTION, "Failed to load cache");
  }

  /**
   * Resolves hostname
   * */
  private String resolve(String target) {
    // Returns null for a blank name, a missing resolver or a failed lookup; failures are logged at
    // debug level only.
    String ipAddress = null;
    if (target != null && !target.trim().isEmpty()) {
      if (getAddressResolver() != null) {
        try {
          ipAddress = getAddressResolver().getHostAddress(target);
        } catch (Exception e) {
          log.debug("Failed to resolve '" + target + "': " + e.getMessage());
        }
      }
    }
    return ipAddress;
  }

  /**
   * Creates the queries used by this probe
   * */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public List<AbstractQuery<?>> getQueries(TranslateContext context, CachingLDAPService ldapcache) {
    // The list is built once per run and reused by both passes. The raw-List cast only widens the
    // generic type.
    if (queries != null) return (List<AbstractQuery<?>>) (List) queries;
    queries = new ArrayList<AbstractQuery<? extends ManagedElement>>();
    // When enabled, AllObjectsQuery is first in the list, so its emptiness check in call() happens
    // before other results are converted.
    if (ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_LDAP_QUERY_ALLOBJECTS)) {
      queries.add(new AllObjectsQuery(context, ldapcache));
    }
    // ServiceQuery is never added to the list but is passed as a dependency to most queries; it
    // gets the target's resolved IP, which may be null. Dependencies are built first: domain
    // before containers and OUs, which come before computers and users, and groups and policies
    // come before PSOs.
    ServiceQuery serviceQuery = new ServiceQuery(context, ldapcache, resolve(getTarget().getAddress()));
    DomainQuery domainQuery = new DomainQuery(context, ldapcache, serviceQuery);
    queries.add(domainQuery);
    ContainerQuery containerQuery = new ContainerQuery(context, ldapcache, domainQuery);
    queries.add(containerQuery);
    OUQuery ouQuery = new OUQuery(context, ldapcache, domainQuery);
    queries.add(ouQuery);
    ComputersQuery computersQuery = new ComputersQuery(context, ldapcache, cachingService, serviceQuery, ouQuery,
        containerQuery);
    queries.add(computersQuery);
    UsersQuery usersQuery = new UsersQuery(context, ldapcache, cachingService, serviceQuery, ouQuery, containerQuery);
    GroupsQuery groupsQuery = new GroupsQuery(context, ldapcache, serviceQuery, computersQuery, usersQuery,
        ouQuery, containerQuery);
    GroupPoliciesQuery groupPoliciesQuery = new GroupPoliciesQuery(context, ldapcache, serviceQuery, domainQuery,
        ouQuery, containerQuery);
    queries.add(usersQuery);
    queries.add(groupsQuery);
    queries.add(groupPoliciesQuery);
    PSOQuery psoQuery = new PSOQuery(context, ldapcache, groupsQuery, usersQuery);
    queries.add(psoQuery);
    return (List<AbstractQuery<?>>) (List) queries;
  }

  /* (non-Javadoc)
   * @see com.fennerix.discovery.CredentialTester#testCredential(com.fennerix.discovery.cred.Credential, com.fennerix.discovery.Target)
   */
  @Override
  public CredentialTestResult testCredential(Credential credential, Target target) {
    // Only directory credentials can be tested; any other type returns WRONG_TYPE without
    // connecting.
    if (!(credential instanceof DirectoryServiceCredential)) {
      return new CredentialTestResult(CredentialTestResult.Result.WRONG_TYPE, "Unsupported credential type: "
          + credential);
    }
    DirectoryServiceCredential c = (DirectoryServiceCredential) credential;
    Integer port = null;
    LDAPConnectionType ldapConnectionType = c.getConnectionType() != null ? Enum.valueOf(LDAPConnectionType.class,
        c.getConnectionType()) : null;
    if (ldapConnectionType == null) {
      ldapConnectionType = LDAPConnectionType.LDAPS;
    }
    LDAPBindMethod ldapBindMethod = c.getBindMethod() != null ? Enum.valueOf(LDAPBindMethod.class,
        c.getBindMethod()) : null;
    if (ldapBindMethod == null) {
      ldapBindMethod = LDAPBindMethod.Plain;
    }
    // Unlike call(), an unparseable service type is logged and AD is kept instead of the method
    // failing.
    LDAPServiceType ldapType = LDAPServiceType.AD;
    if (c.getServiceType() != null) {
      try {
        ldapType = LDAPServiceType.valueOf(LDAPServiceType.class, c.getServiceType());
      } catch (Exception e) {
        log.error("Failed to parse service type from '" + c.getServiceType() + "'", e);
      }
    }
    /*
     * Get the port
     */
    Option portOption = getOption(c, OptionDef.PORT);
    // The port is chosen as in call(), except that the target's own port is not consulted.
    if (portOption != null && portOption.getValue() != null && (Integer) portOption.getValue() > 0
        && (Integer) portOption.getValue() <= 65535) {
      port = (Integer) portOption.getValue();
    }
    if (port == null) {
      switch (ldapConnectionType) {
        case Plain:
        case StartTLS:
          port = 389;
          break;
        case LDAPS:
          port = 636;
          break;
        default:
          port = 389;
          break;
      }
    }
    LDAPServiceImpl ldapService = null;
    try {
      // A blank base DN is auto-resolved; otherwise it is parsed first, and the error message
      // shows a valid form.
      boolean autoResolveBaseDn = c.getBaseDn() == null || c.getBaseDn().trim().isEmpty();
      /*
       * Check if base dn is valid
       */
      try {
        if (!autoResolveBaseDn) {
          new Dn(c.getBaseDn());
        }
      } catch (Exception e) {
        throw new IllegalArgumentException("The specified Base Dn '" + c.getBaseDn() + "' is invalid: "
            + e.getMessage() + ". Correct example: 'dc=acme,dc=com'");
      }
      LDAPServiceSettings ssettings = new LDAPServiceSettings(ldapType, target.getAddress(), port,
          ldapConnectionType, ldapBindMethod, LDAPGroupResolveMode.AUTOMATIC, c.getBaseDn(), null, c
          .getUsername(), c.getPassword());
      // Search base DNs are not passed in the settings here; they are checked against the live
      // server after the bind.
      ldapService = new LDAPServiceImpl(ssettings, null, autoResolveBaseDn);
      if (ldapService.connect(DEFAULT_CONNECT_TIMEOUT)) {
        /*
         * Check if a custom search base dn was defined
         */
        Option searchBaseDnsOption = getOption(c, OptionDef.SEARCH_BASE_DNS);
        List<String> possibleBaseDns = null;
        try {
          if (searchBaseDnsOption != null) {
            possibleBaseDns = new SearchBaseDns(ldapService.getSettings().getBaseDn(),
                (String) searchBaseDnsOption.getValue()).getSearchBaseDnStrings();
          }
          if (possibleBaseDns != null && !possibleBaseDns.isEmpty()) {
            log.debug("Using Search Base Dns: " + possibleBaseDns);
            /*
             * Try query in all specified base dns to validate
             */
            for (String baseDn : possibleBaseDns) {
              try {
                SearchRequest sr = new SearchRequestImpl();
                sr.setBase(new Dn(baseDn));
                sr.setFilter("(objectClass=*)");
                sr.setScope(SearchScope.OBJECT);
                List<LDAPEntryImpl> entries = ldapService.search(sr);
                if (!entries.isEmpty()) {
                  log.debug("Validated Search Base Dn: " + baseDn + " (" + entries.size() + " objects found)");
                } else {
                  String err = "Invalid Search Base Dn. '" + baseDn + "' does not seem to exist.";
                  log.error(err);
                  return new CredentialTestResult(CredentialTestResult.Result.ERROR, err);
                }
              } catch (Exception e) {
                String err = "Invalid Search Base Dn (" + baseDn + "): " + e.getMessage();
                log.error(err, e);
                return new CredentialTestResult(CredentialTestResult.Result.ERROR, err);
              }
            }
          }
        } catch (Exception e) {
          // Catches failures while building the search base DN list itself.
          String err = "Invalid Search Base Dn (" + (String) searchBaseDnsOption.getValue() + "): " + e.getMessage();
          log.error(err, e);
          return new CredentialTestResult(CredentialTestResult.Result.ERROR, err);
        }
        List<LDAPEntryImpl> domainEntries = null;
        try {
          // Looks for domain objects in the subtree under the effective base DN. If none are
          // found, a base-object search on the DN itself is tried; search failures are only
          // logged.
          SearchRequest sr = new SearchRequestImpl();
          sr.setBase(new Dn(ldapService.getSettings().getBaseDn()));
          sr.setFilter("(objectClass=domain)");
          sr.setScope(SearchScope.SUBTREE);
          domainEntries = ldapService.search(sr);
          if (domainEntries == null || domainEntries.isEmpty()) {
            log.debug("No domains found when searching for objectClass=domain. "
                + "Will search for any objects matching '" + ldapService.getSettings().getBaseDn() + "'.");
            /*
             * Try to search for entry when not doing subtree search
             */
            SearchRequest sr2 = new SearchRequestImpl();
            sr2.setBase(new Dn(ldapService.getSettings().getBaseDn()));
            sr2.setFilter("(objectClass=*)");
            sr2.setScope(SearchScope.OBJECT);
            domainEntries = ldapService.search(sr2);
            if (domainEntries != null && !domainEntries.isEmpty()) {
              log.debug("Alternative search resulted in:\n" + domainEntries);
            }
          }
        } catch (Exception e) {
          log.warn("Failed to search for domains", e);
        }
        Set<Dn> possibleDomain = LDAPServiceUtil.getPossibleDomains(ldapService.getRootDse());
        // With neither search finding anything, the rootDSE and schema are dumped and FAILED is
        // returned, listing the domains the rootDSE suggests.
        if (domainEntries == null || domainEntries.isEmpty()) {
          try {
            dumpRootDSEToLog(ldapService.getRootDse());
            dumpSchemaToLog(ldapService.getSchema());
          } catch (Exception e) {
            log.error("Failed to dump LDAP schema", e);
          }
          return new CredentialTestResult(CredentialTestResult.Result.FAILED,
              "Login successful but no domains found in base Dn. Using correct base Dn? Found base Dns: "
                  + possibleDomain);
        }
        String dnsHostName = ldapService.getdnsHostName();
        String ServerName = ldapService.getServerName();
        /*
         * FOR TESTRESULT READABILITY
         */
        dnsHostName = dnsHostName != null ? dnsHostName.replace("dnsHostName:", "DNS Host Name:") : null;
        ServerName = ServerName != null ? ServerName.replace("serverName:", "Server Name:") : null;
        String formattedPossibleDomains = "";
        // Builds a newline-led list of quoted DNs. Example: {dc=a, dc=b} becomes
        // "\n\"dc=a\"\n\"dc=b\"", and an empty set stays "".
        for (Iterator<Dn> dnIt = possibleDomain.iterator(); dnIt.hasNext();) {
          if (formattedPossibleDomains.isEmpty()) {
            formattedPossibleDomains = formattedPossibleDomains + "\n";
          }
          Dn dn = dnIt.next();
          formattedPossibleDomains = formattedPossibleDomains + "\"" + dn + "\"";
          if (dnIt.hasNext()) {
            formattedPossibleDomains = formattedPossibleDomains + "\n";
          }
        }
        /*
         * FOR TESTRESULT READABILITY END
         */
        return new CredentialTestResult(CredentialTestResult.Result.OK, "Login successful ("
            + ldapConnectionType + ":" + port + ") "
            + "\n\nFound Base Dns: " + formattedPossibleDomains + "\n"
            + (autoResolveBaseDn ? "\nAuto-resolved:\n\"" + ldapService.getSettings().getBaseDn() + "\"" : "")
            + (dnsHostName != null ? "\n\n" + dnsHostName : "") + (ServerName != null ? "\n\n" + ServerName : "")
            + (possibleBaseDns != null ? "\nUsing Search Base Dns: \"" + possibleBaseDns + "\"" : ""));
      }
      // Reached only when the bind failed. INVALID_CREDENTIALS maps to ACCESS_DENIED, and other
      // codes map to ERROR. The parser's readable text is preferred, followed by the raw code and
      // diagnostic message.
      BindResponse authResponse = ldapService.getAuthResponse();
      String humanReadableResponse = new LDAPResultParser(authResponse.getLdapResult()).getHumanReadableError();
      if (Objects.equals(authResponse.getLdapResult().getResultCode(), ResultCodeEnum.INVALID_CREDENTIALS)) {
        if (humanReadableResponse != null) {
          return new CredentialTestResult(CredentialTestResult.Result.ACCESS_DENIED, humanReadableResponse
              + " (" + authResponse.getLdapResult().getDiagnosticMessage() + ")");
        }
        return new CredentialTestResult(CredentialTestResult.Result.ACCESS_DENIED, "Invalid credentials: "
            + authResponse.getLdapResult().getDiagnosticMessage());
      } else if (humanReadableResponse != null) {
        return new CredentialTestResult(CredentialTestResult.Result.ERROR, humanReadableResponse + " ("
            + authResponse.getLdapResult().getResultCode().toString() + ": "
            + authResponse.getLdapResult().getDiagnosticMessage() + ")");
      }
      return new CredentialTestResult(CredentialTestResult.Result.ERROR,
          authResponse.getLdapResult().getResultCode().toString() + ": "
          + authResponse.getLdapResult().getDiagnosticMessage());
    } catch (Exception e) {
      // Any exception, including a malformed base DN or an unknown enum name, becomes an ERROR
      // with its message.
      return new CredentialTestResult(CredentialTestResult.Result.ERROR, e.getMessage());
    } finally {
      // Disposal runs after every return path above, including the OK result.
      if (ldapService != null) {
        /*
         * Disconnect since we won't use it again
         */
        ldapService.dispose();
      }
    }
  }

  /**
   * Dumps rootDSE to a log file
   * */
  public void dumpRootDSEToLog(LDAPEntryImpl rootdse) {
    // A null rootDSE logs nothing.
    if (rootdse == null) return;
    log.debug("Dumping rootDSE to log");
    log.debug("" + rootdse);
  }

  /**
   * Dumps schema to a log file
   * */
  public void dumpSchemaToLog(LDAPEntryImpl schema) {
    // Logs the schema DN and then every objectclasses and attributetypes value at debug level;
    // missing sets are skipped.
    if (schema == null) return;
    log.debug("Schema found: " + schema.getDn());
    /*
     * Dump ObjectClasses
     */
    Set<Object> possObjectClasses = schema.getObjects("objectclasses");
    if (possObjectClasses != null) {
      for (Object objectclass : possObjectClasses) {
        log.debug("ObjectClass: " + objectclass);
      }
    }
    /*
     * Dump Attribute Types
     */
    Set<Object> attributetypes = schema.getObjects("attributetypes");
    if (attributetypes != null) {
      for (Object attrType : attributetypes) {
        log.debug("AttributeType: " + attrType);
      }
    }
  }

  /**
   * Checks if an Assocation (class) between two system relations exists already.
   * 
   * @param a1
   * @param a2
   * @param assocClazz
   *          give null to check for all classes
   * @return true if an Assocation of the specified class exists between the two
   *         system relations
   */
  public static boolean doesAssocExist(ManagedElement a1, ManagedElement a2, Class<? extends AssociationClass> assocClazz) {
    // Scans the associations of the element with fewer of them and returns true when an
    // association's other end equals the other element. The class filter uses exact class
    // equality, so subclasses do not match. Example: a role with 2 associations and a computer
    // with 50 means only 2 are checked.
    ManagedElement shortAssocList, comparingInstance;
    if (a1.getAssociations().size() < a2.getAssociations().size()) {
      shortAssocList = a1;
      comparingInstance = a2;
    } else {
      shortAssocList = a2;
      comparingInstance = a1;
    }
    for (AssociationClass assocCl : shortAssocList.getAssociations()) {
      if (assocClazz == null || assocClazz.equals(assocCl.getClass())) {
        ManagedElement otherEnd = assocCl.getOtherEnd(shortAssocList);
        if (Objects.equals(otherEnd, comparingInstance)) {
          return true;
        }
      }
    }
    return false;
  }

}
