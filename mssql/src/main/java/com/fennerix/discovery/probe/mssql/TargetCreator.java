package com.fennerix.discovery.probe.mssql;

import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.ResolvedAddress;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.logging.Level;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Turns SQL Server instances found on the queried target into new targets and reports them to the
 * probe: specified targets with credentials for instances on the same host, and plain targets for
 * the instance hosts.
 */
class TargetCreator {
  private final Logger log = LoggerFactory.getLogger(getClass());
  private final MSSQLProbe probe;
  private final ProbeLogger probeLog;
  private final String platformName;
  private final Target target;
  private final AddressResolver resolver;
  private final Map<Long, UserCredential> creds;

  private final Helper helper = new Helper();

  // Keys for the resolved details of the currently queried host.
  private static final String CURRENT_HOSTNAME = "currentHostName";
  private static final String CURRENT_CANONICAL = "currentCanonical";
  private static final String CURRENT_HOSTADDRESS = "currentHostAddress";

  TargetCreator(MSSQLProbe probe, ProbeLogger probeLog, String platformName, Target target,
      AddressResolver resolver, Map<Long, UserCredential> creds) {
    this.probe = probe;
    this.probeLog = probeLog;
    this.platformName = platformName;
    this.target = target;
    this.resolver = resolver;
    this.creds = creds;
  }

  private void userLog(Level level, String msg) {
    switch (level) {
      case DEBUG -> {
        probeLog.debug(msg);
        log.debug(msg);
      }
      case INFO -> {
        probeLog.info(msg);
        log.info(msg);
      }
      case WARN -> {
        probeLog.warn(msg);
        log.warn(msg);
      }
      case ERROR -> {
        probeLog.error(msg);
        log.error(msg);
      }
      default -> { /* not logged */ }
    }
  }

  /**
   * Whether the instance's host is the same machine we queried.
   *
   * <p>True if the short hostname of the queried host matches the instance server name, or if
   * both addresses are known and equal. If either address is unknown, the host is treated as the
   * same.
   */
  private boolean sameHost(String currentIp, Map<String, String> currentAddress,
      String instSrvIp, String instSrvName) {
    // Short hostname check first.
    String currentName = currentAddress.get(CURRENT_HOSTNAME);
    // Only the part before the first dot is compared, so "host.domain" matches an instance server
    // name of "host", case-insensitively.
    if (currentName != null && !currentName.isBlank() && instSrvName != null && !instSrvName.isBlank()) {
      int pos = currentName.indexOf('.');
      // A name that starts with a dot is compared as is.
      if (pos > 0) {
        currentName = currentName.substring(0, pos);
      }
      if (currentName.equalsIgnoreCase(instSrvName)) {
        return true;
      }
    }
    // If we can resolve both, same host iff the instances' IP equals the current IP.
    if (instSrvIp != null && currentIp != null) {
      return Objects.equals(instSrvIp, currentIp);
    }
    // Can't tell either way.
    return true;
  }

  /**
   * Returns how many specified targets were reported: one per same-host instance and credential
   * that is not skipped. Returns 0 when instances is null.
   */
  int createNewTargets(List<MSSQLInstance> instances, String source) {
    String currentIp = resolve(target.getAddress());
    Map<String, String> currentAddress = resolveFully(target.getAddress());

    int ret = 0;
    if (instances != null) {
      boolean contributeOtherTargets = false;
      // One credential with contributing enabled is enough to turn it on for every instance. The
      // option's value is expected to be a Boolean.
      for (Map.Entry<Long, UserCredential> e : creds.entrySet()) {
        Option opt =
            probe.getOption(e.getValue(), target, OptionDef.MSSQL_CONTRIBUTE_OTHER_TARGETS);
        if (opt != null && (Boolean) opt.getValue()) {
          contributeOtherTargets = true;
        }
      }

      for (MSSQLInstance inst : instances) {
        String instSrvIp = resolve(inst.getServerName());
        LogBuilder dbg = log.debugp("Processing Instance from " + source);
        Map<String, Object> pmap = new LinkedHashMap<>();
        pmap.put("instName", inst.getName());
        pmap.put("instPort", inst.getPort());
        pmap.put("instSrvName", inst.getServerName());
        if (instSrvIp != null) {
          pmap.put("instSrvIP", instSrvIp);
        }
        if (currentIp != null) {
          pmap.put("currentIP", currentIp);
        }

        // Merge the currently queried host's resolved details.
        if (currentAddress != null) {
          pmap.putAll(currentAddress);
        }

        // Add instance properties
        pmap.put("instVersion", inst.getVersion());

        dbg.p("mssql", pmap);
        dbg.log();

        // Ambiguous cases count as the same host, because sameHost returns true when either
        // address is unknown.
        boolean sameHost = sameHost(currentIp, currentAddress, instSrvIp, inst.getServerName());
        Target t = null;
        if (sameHost) {
          // For the same host, the queried target's own address is kept, so new targets use the
          // name it was reached by rather than the instance's server name.
          t = new Target(target.getAddress());
        } else {
          t = new Target(inst.getServerName());
        }

        if (sameHost) {
          // create new SpecifiedTarget
          for (Map.Entry<Long, UserCredential> uCredEntry : creds.entrySet()) {
            final Long uCredId = uCredEntry.getKey();
            final UserCredential uCred = uCredEntry.getValue();

            final Option instPortO = probe.getOption(uCred, target, OptionDef.MSSQL_ENFORCE_PORT);
            final boolean enforcePort = (Boolean) instPortO.getValue();

            final int credSpecificPort = probe.getPort(uCred);
            // With port enforcement off, a credential is used for every instance port.
            if (credSpecificPort != inst.getPort() && enforcePort) {
              // ignore this credential as the port specified in the credential does not match
              // the port of this instance
              // FIXME how to propagate this information to the workflow manager?
              continue;
            }

            userLog(Level.DEBUG, "Created specified target for instance " + inst //
                + " on the same target: " + t //
                + " (username: " + uCred.getUsername() + ")" //
                + " (source: " + source + ")");
            probe.reportFoundTarget(
                new SpecifiedTarget(target, platformName, true, uCred, uCredId, new Option[] {
                    OptionDef.MSSQL_PORT.option(inst.getPort()), //
                    OptionDef.MSSQL_USE_ENCRYPTION.option(probe.getEncryption(uCred)),
                    // in case we kept the isInstancePortImportant value false
                    probe.getOption(uCred, target, OptionDef.MSSQL_ENFORCE_PORT),
                    probe.getOption(uCred, null, OptionDef.MSSQL_SQL_SERVER_AUTH),
                    probe.getOption(uCred, null, OptionDef.MSSQL_WINDOWS_AUTH), //
                }),
                null);
            ret++;
          }
        }

        // create Target for the same host, or for other hosts if contributing is enabled
        if (sameHost || contributeOtherTargets) {
          // Reported once per instance whatever the credentials are, even when every credential
          // was skipped for this instance.
          probe.reportFoundTarget(t, PlatformTargetSpec.FOUND_MSSQL,
              OptionDef.MSSQL_PORT.option(inst.getPort()));
        }
      }
    }
    return ret;
  }

  /**
   * Returns the default port 1433 when the query fails and -1 when it yields no row or a missing
   * or non-numeric value.
   */
  private int instancePortFromRegistry(QueryService q, String instName) {
    ResultTable instPortRT;

    try {
      // escape quotes so the instance name stays inside the SQL string literal
      String cmd = "USE Master; " //
          + "EXEC xp_regread 'HKEY_LOCAL_MACHINE', " //
          + "'SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instName.replace("'", "''")
          + "\\MSSQLServer\\SuperSocketNetLib\\Tcp', 'TcpPort'";
      instPortRT = q.query(cmd);

    } catch (SQLException e) {
      log.warn("Failed to get port for instance '" + instName + "' from Windows Registry > " + e);
      // 1433 is the well-known SQL Server default port. Falling back to it keeps the instance,
      // since the caller keeps every positive port.
      int defaultPort = 1433;
      return defaultPort;
    }
    if (instPortRT.getRowCount() < 1) {
      log.warn("No result when asking for port of instance: " + instName);
      // The caller drops instances with a port of 0 or less, so this instance is not reported.
      return -1;

    } else {
      ResultTableRow instPortRER = instPortRT.getRow(0);
      try {
        return Integer.parseInt(instPortRER.getObjectAsString(1));
      } catch (NumberFormatException e) {
        log.warn("No static port for instance: " + instName);
        return -1;
      }

    }
  }

  /**
   * Returns null when the registry could not be read, and an empty list when it was read but no
   * instance had a usable name and port.
   */
  List<MSSQLInstance> instancesFromRegistry(QueryService q) {
    ResultTable instancesRT = helper.makeQuery(q, "USE Master; " //
        + "EXEC xp_regread 'HKEY_LOCAL_MACHINE', " //
        + "'SOFTWARE\\Microsoft\\Microsoft SQL Server', 'InstalledInstances'");

    if (instancesRT == null) {
      log.warn("Could not read from Windows Registry." + //
          " The user access level may be too low.");
      return null;
    }

    List<MSSQLInstance> instances = new ArrayList<>();

    for (int i = 0; i < instancesRT.getRowCount(); i++) {
      ResultTableRow instRER = instancesRT.getRow(i);
      String instName = instRER.getObjectAsString(1);
      // Blank names are skipped before any per-instance registry query is sent.
      if (instName == null || instName.isBlank()) {
        continue;
      }

      int instPort = instancePortFromRegistry(q, instName);
      if (instPort > 0) {
        instances.add(new MSSQLInstance(null, instName, null, instPort));
      }
    }
    return instances;
  }

  /**
   * Returns null on any failure. A timeout usually means the Server Browser service is not
   * answering, so it is not logged.
   */
  List<MSSQLInstance> instancesFromServerBrowser() {
    try {
      // The target is resolved through the resolver first, so getByName is handed an address
      // rather than a name.
      InetAddress serverAddr = InetAddress.getByName(resolver.getHostAddress(target.getAddress()));
      return new MSSQLServerBrowser(serverAddr).request();
    } catch (SocketTimeoutException ste) {
      // ignore MS SQL Server Browser Service is not running
    } catch (IOException e) {
      // check special case for improved logging
      if (e.getMessage() != null && e.getMessage().toLowerCase().contains("host is down")) {
        log.debug(e.getMessage() + " : " + target.getAddress());
      } else {
        log.warn("Failed talking to Server Browser Service", e);
      }
    } catch (Exception e) {
      log.warn("Failed talking to Server Browser Service", e);
    }
    return null;
  }

  /**
   * Resolve a host to an IP address via the injected {@link AddressResolver}. Returns null when
   * the address is blank or cannot be resolved.
   */
  private String resolve(String host) {
    if (host == null || host.isBlank()) {
      return null;
    }
    try {
      // Resolution errors are swallowed so one unresolvable name does not stop processing of the
      // other instances.
      return resolver.getHostAddress(host);
    } catch (Exception e) {
      log.debug("Failed to resolve '" + host + "': " + e.getMessage());
      return null;
    }
  }

  /**
   * Resolve the full hostname properties of {@code host} via
   * {@link AddressResolver#getResolvedAddress}: {@code currentHostName} (from
   * {@code getHostName()}), {@code currentCanonical} (from {@code getCanonicalHostName()}),
   * {@code currentHostAddress} (from {@code getHostAddress()}). Only non-null values are included.
   */
  private Map<String, String> resolveFully(String host) {
    // Never returns null. Any failure yields an empty or partly filled map.
    Map<String, String> m = new LinkedHashMap<>();
    try {
      ResolvedAddress ra = resolver.getResolvedAddress(host);
      if (ra == null) {
        return m;
      }
      if (ra.getHostName() != null) {
        m.put(CURRENT_HOSTNAME, ra.getHostName());
      }
      if (ra.getCanonicalHostName() != null) {
        m.put(CURRENT_CANONICAL, ra.getCanonicalHostName());
      }
      if (ra.getHostAddress() != null) {
        m.put(CURRENT_HOSTADDRESS, ra.getHostAddress());
      }
    } catch (Exception ignored) {
      // leave hostname properties absent
    }
    return m;
  }
}
