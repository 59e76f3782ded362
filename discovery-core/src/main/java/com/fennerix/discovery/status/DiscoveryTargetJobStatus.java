/*
 * Records a finished single-target job. Besides the base job fields, it keeps the job's target,
 * its platform descriptor after dedup, a copy of its credentials with their options, and, when a
 * result exists, a DiscoveryProbeResult built from it. Its interpreted status comes from that
 * probe result, so a job with no result reports null.
 */
package com.fennerix.discovery.status;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.node.NodeTargetJob;
import com.fennerix.discovery.scope.CredentialWithID;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DiscoveryTargetJobStatus extends DiscoveryJobStatus {

    private final DiscoveryProbeResult probeResult;
    private final Map<CredentialWithID, Set<Option<?>>> credentials;
    private final PlatformDescriptor platformDescriptor;
    private final Target target;

    public DiscoveryTargetJobStatus(String nodeId, NodeTargetJob job, ProbeResult result,
                                    AbstractMap.SimpleEntry<Long, Long> timePair) {
        super(nodeId, job, timePair);

        // PlatformDescriptor.dedup is applied to the platform taken from the job's probe
        // descriptor, so the job and its probe descriptor must be non-null.
        platformDescriptor = PlatformDescriptor.dedup(job.getProbeDescriptor().getPlatform());
        target = job.getTarget();

        // Get a shallow copy in case of multithreaded access
        if(job.getCredentials() != null) {
            // A one-entry credential map becomes a fixed singletonMap and larger maps become a
            // HashMap copy. In both cases the Set of options is shared with the job, not copied.
            if(job.getCredentials().size() == 1) {
                // Optimization to save some memory for the common case that the probe is only associated with a single credential
                Map.Entry<CredentialWithID, Set<Option<?>>> cred = job.getCredentials().entrySet().iterator().next();
                credentials = Collections.singletonMap(cred.getKey(), cred.getValue());
            } else {
                credentials = new HashMap<>(job.getCredentials());
            }
        } else {
            // With no credentials on the job the field is null, not an empty map, so
            // getCredentials callers must check for null.
            credentials = null;
        }

        // The job's target is passed on, so the probe result and this status refer to the same
        // Target object.
        probeResult = (result != null ? new DiscoveryProbeResult(job.getTarget(), result) : null);
    }

    @Override
    public StatusInterpreter.Interpreted getInterpretedStatus() {
        // Delegates to the probe result, so the status stays null until a result has been attached
        // at construction.
        return (probeResult != null ? probeResult.getInterpretedStatus() : null);
    }

    public DiscoveryProbeResult getProbeResult() {
        return probeResult;
    }

    public String getJobTargetString() {
        // This calls toString on the target, so it needs a job whose target is non-null.
        return target.toString();
    }

    public Target getTarget() {
        return target;
    }

    public PlatformDescriptor getPlatformDescriptor() {
        return platformDescriptor;
    }

    public Map<CredentialWithID, Set<Option<?>>> getCredentials() {
        return credentials;
    }
}
