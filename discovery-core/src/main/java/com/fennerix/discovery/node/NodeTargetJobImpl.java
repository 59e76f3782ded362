/*
 * Holds one discovery job that runs a single probe against a single target, with the credentials,
 * node constraints and free-form properties it was given. The constructor fixes the job's time
 * limit once, in milliseconds, and the getters derive display strings and ids from the stored
 * fields. Equality and hashing use the same seven fields and leave out the properties map, so jobs
 * that differ only in properties compare equal.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.NoTarget;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.ProbeNameFormat;
import com.fennerix.discovery.SpecifiedTarget;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.AzureAppCredential;
import com.fennerix.discovery.scope.CredentialWithID;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class NodeTargetJobImpl implements NodeTargetJob
{
    /**
     * Fallback probe limit in seconds (900); the constructor scales it to 900000 milliseconds.
     */
    private static final int DEFAULT_PROBE_TIMEOUT = 15*60; // 15 mins in seconds
    
    private static final Logger log = LoggerFactory.getLogger(NodeTargetJobImpl.class);
    private final DiscoverySessionInfo discoverySessionInfo;
    private final int jobId;
    private final Target target;
    private final ProbeDescriptor probeDescriptor;
    /**
     * Maps each credential to its options; getDataSourceId reads the id of its first key.
     */
    private final Map<CredentialWithID, Set<Option<?>>> credentials;
    private final DiscoveryNodeConstraints constraints;
    /**
     * Job time limit in milliseconds, set once by the constructor and returned by getJobMaxTime.
     */
    private final Long probeMaxTime;
    private final Map<String,Object> properties;

    public NodeTargetJobImpl(DiscoverySessionInfo discoverySessionInfo, int jobId,
            ProbeDescriptor probeDescriptor,
            Target target, Map<CredentialWithID, Set<Option<?>>> credentials,
            DiscoveryNodeConstraints constraints, Map<String, Object> properties)
    {
        this.discoverySessionInfo = discoverySessionInfo;
        this.jobId = jobId;
        this.probeDescriptor = probeDescriptor;
        this.target = target;
        this.credentials = credentials;
        this.constraints = constraints;
        this.properties = properties;

        // Allow probe timeout to be overridden via system property.
        final String propName = "discovery.probe." + probeDescriptor.getPlatform().getPlatformName().toLowerCase().replace(" ", "").trim() + ".timeout";
        // The key is built from the platform name lowercased with spaces removed, so a platform
        // named "Azure RM" is read from discovery.probe.azurerm.timeout; the value is taken as
        // seconds.
        final String overrideTimeoutValue = System.getProperty(propName);
        // Precedence is the system property, then the descriptor's own timeout, then the default.
        // A value that is not a whole number makes parseInt throw NumberFormatException, so
        // construction fails.
        if(overrideTimeoutValue != null) {
            log.debug(probeDescriptor + " timeout overridden by config " + propName + "=" + overrideTimeoutValue);
            // Multiplying by a long literal moves the arithmetic to long, so large second counts
            // do not overflow int; for example "600" gives 600000 ms.
            probeMaxTime = Integer.parseInt(overrideTimeoutValue) * 1000L;
        } else if(probeDescriptor.getTimeout() != null) {
            // The descriptor's timeout is also read as seconds and scaled the same way.
            probeMaxTime = probeDescriptor.getTimeout() * 1000L;
        } else {
            probeMaxTime = DEFAULT_PROBE_TIMEOUT * 1000L;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NodeTargetJobImpl other = (NodeTargetJobImpl) obj;
        // Each field is compared null-safely in turn, and the first mismatch returns false.
        if (constraints == null)
        {
            if (other.constraints != null)
                return false;
        }
        else if (!constraints.equals(other.constraints))
            return false;
        if (credentials == null)
        {
            if (other.credentials != null)
                return false;
        }
        else if (!credentials.equals(other.credentials))
            return false;
        if (discoverySessionInfo == null)
        {
            if (other.discoverySessionInfo != null)
                return false;
        }
        else if (!discoverySessionInfo.equals(other.discoverySessionInfo))
            return false;
        if (jobId != other.jobId)
            return false;
        if (probeDescriptor == null)
        {
            if (other.probeDescriptor != null)
                return false;
        }
        else if (!probeDescriptor.equals(other.probeDescriptor))
            return false;
        // The resolved limit is compared too, so otherwise equal jobs built under different
        // timeout system properties are not equal.
        if (probeMaxTime == null)
        {
            if (other.probeMaxTime != null)
                return false;
        }
        else if (!probeMaxTime.equals(other.probeMaxTime))
            return false;
        if (target == null)
        {
            if (other.target != null)
                return false;
        }
        else if (!target.equals(other.target))
            return false;
        return true;
    }

    @Override
    public DiscoveryNodeConstraints getConstraints()
    {
        return constraints;
    }

    @Override
    public Long getDataSourceId()
    {
        // Takes the id of the first credential the map's iterator yields, so with several
        // credentials the pick follows the map's iteration order; a null or empty map gives null.
        return credentials != null && !credentials.isEmpty() ? credentials.keySet().iterator().next().getId() : null;
    }

    @Override
    public Map<CredentialWithID, Set<Option<?>>> getCredentials()
    {
        return credentials;
    }

    @Override
    public String getDiscoverySessionId()
    {
        // Throws NullPointerException if the session info is null, and getId depends on this call.
        return discoverySessionInfo.getSessionId();
    }

    @Override
    public DiscoverySessionInfo getDiscoverySessionInfo()
    {
        return discoverySessionInfo;
    }

    @Override
    public String getFriendlyName()
    {
        // For example, a target string "host1" and probe string "Foo" give "host1 (Foo)".
        return getTargetString() + " (" + getProbeString() + ")";
    }

    @Override
    public String getId()
    {
        // For example, session "s1" and job 7 give "s1-j7".
        return getDiscoverySessionId() + "-j" + jobId;
    }

    @Override
    public Long getJobMaxTime()
    {
        return probeMaxTime;
    }

    @Override
    public ProbeDescriptor getProbeDescriptor()
    {
        return probeDescriptor;
    }

    @Override
    public String getProbeString()
    {
        return ProbeNameFormat.formatProbeName(probeDescriptor.getName());
    }

    @Override
    public Object getProperty(String name)
    {
        // A null properties map behaves like an empty one.
        return properties != null ? properties.get(name) :  null;
    }

    @Override
    public Target getTarget()
    {
        return target;
    }

    @Override
    public String getTargetString()
    {
        if (this.target instanceof SpecifiedTarget) {
            final SpecifiedTarget targ = (SpecifiedTarget) this.target;
            // Azure RM targets that have no concrete target but carry an app credential are
            // labelled by the credential's domain and app id, so domain d and app a give "d(a)".
            if(Objects.equals("Azure RM", targ.getPlatformName()) && (targ.getTarget() instanceof NoTarget) && (targ.getCredential() instanceof AzureAppCredential)) {
                final AzureAppCredential cred = (AzureAppCredential) targ.getCredential();
                return cred.getDomain() + "(" + cred.getAppId() + ")";
            }

        }
        // All other cases use the target's own toString, so the target must be non-null here.
        return this.target.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Mixes the same fields that equals compares, so equal jobs get equal hashes.
        result = prime * result + ((constraints == null) ? 0 : constraints.hashCode());
        result = prime * result + ((credentials == null) ? 0 : credentials.hashCode());
        result = prime * result + ((discoverySessionInfo == null) ? 0 : discoverySessionInfo.hashCode());
        result = prime * result + jobId;
        result = prime * result + ((probeDescriptor == null) ? 0 : probeDescriptor.hashCode());
        result = prime * result + ((probeMaxTime == null) ? 0 : probeMaxTime.hashCode());
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        return result;
    }

    @Override
    public boolean isFromManualDiscovery()
    {
        Object v = getProperty("manualDiscovery");
        // Only a Boolean property counts; a missing value, null, or a string such as "true" gives
        // false.
        return v instanceof Boolean ? (Boolean)v : false;
    }

    @Override
    public String toString()
    {
        // Constraints appear only when non-null. Credentials are appended straight after the
        // closing parenthesis with no separator, and only when non-null.
        return getId() + " (" + probeDescriptor + " -> " + target + ")" +
                (constraints != null ? " (" + constraints + ")" : "") +
                (credentials != null ? credentials : "");
    }
}
