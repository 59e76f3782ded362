/*
 * Holds one discovery job that runs a list of scan probes against a set of targets, under node
 * constraints and with optional properties. Probe descriptors are copied at construction, and the
 * display strings join or strip their names. Equality and hashing use constraints, session info,
 * job id and target, but not the probes or properties. getJobSettingsIdentifier repeats that hash
 * without the job id, so jobs with the same settings share one identifier.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.ProbeNameFormat;
import com.fennerix.discovery.ScanProbeDescriptor;
import com.fennerix.discovery.TargetSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeTargetSetJobImpl implements NodeTargetSetJob
{
    /* ===========
     * Data Fields
     * =========== */
    private final DiscoverySessionInfo discoverySessionInfo;
    private final int jobId;
    private final TargetSet target;
    /**
     * The job's own copy of the caller's probes, or null if none were passed.
     */
    private final List<ScanProbeDescriptor> probeDescriptors;
    private final DiscoveryNodeConstraints constraints;
    private final Map<String,Object> properties;

    /* ============
     * Construction
     * ============ */
    public NodeTargetSetJobImpl(DiscoverySessionInfo discoverySessionInfo, int jobId,
            TargetSet target, Collection<ScanProbeDescriptor> probeDescriptors, DiscoveryNodeConstraints constraints, Map<String, Object> properties)
    {
        this.discoverySessionInfo = discoverySessionInfo;
        this.jobId = jobId;
        this.target = target;
        // Copying means later changes to the caller's collection do not reach the job; null stays
        // null rather than becoming an empty list.
        this.probeDescriptors = probeDescriptors != null ? new ArrayList<>(probeDescriptors) : null;
        this.constraints = constraints;
        this.properties = properties;
    }
    
    /* ======================
     * Java.lang.Object Impls
     * ====================== */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        NodeTargetSetJobImpl other = (NodeTargetSetJobImpl) obj;
        // Probe descriptors and properties are not compared, so jobs with the same id, session,
        // target and constraints are equal whatever probes they carry.
        if (constraints == null)
        {
            if (other.constraints != null)
                return false;
        }
        else if (!constraints.equals(other.constraints))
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
        if (target == null)
        {
            if (other.target != null)
                return false;
        }
        else if (!target.equals(other.target))
            return false;
        return true;
    }

    /* ======================
     * NodeTargetSetJob Impls
     * ====================== */
    @Override
    public DiscoveryNodeConstraints getConstraints()
    {
        return constraints;
    }

    @Override
    public String getDiscoverySessionId()
    {
        // Throws NullPointerException when the session info is null, and getId relies on this
        // call.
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
        return getTargetString() + " (" + getProbeString() + ")";
    }

    @Override
    public String getId()
    {
        // For example, session "s1" and job 3 give "s1-j3".
        return getDiscoverySessionId() + "-j" + jobId;
    }

    @Override
    public Long getJobMaxTime()
    {
        // Set jobs derive no time limit, so this getter returns null.
        return null;
    }
    
    public String getJobSettingsIdentifier()
    {
        // Built from constraints, session info and target only; jobId is not included.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((constraints == null) ? 0 : constraints.hashCode());
        result = prime * result + ((discoverySessionInfo == null) ? 0 : discoverySessionInfo.hashCode());
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        // For example, a target string "T" and hash 12345 give "T12345"; a null target gives just
        // the number.
        return (target != null ? target.toString() : "") + String.valueOf(result);
    }

    @Override
    public List<ScanProbeDescriptor> getProbeDescriptors()
    {
        return probeDescriptors;
    }

    @Override
    public String getProbeString()
    {
        // A LinkedHashSet drops repeated formatted names but keeps their first-seen order, so
        // names that format to A, B, A give "A, B". An empty list gives an empty string, and a
        // null list throws.
        Set<String> uniqueDescriptors = new LinkedHashSet<>();
        for (ScanProbeDescriptor psd : probeDescriptors) {
            uniqueDescriptors.add(ProbeNameFormat.formatProbeName(psd.getName()));
        }
        String ret = "";
        Iterator<String> it = uniqueDescriptors.iterator();
        while (it.hasNext()) {
            String probeName = it.next();
            ret += probeName;
            if (it.hasNext()) {
                ret += ", ";
            }
        }
        return ret;
    }

    @Override
    public Object getProperty(String name)
    {
        return properties != null ? properties.get(name) :  null;
    }

    @Override
    public TargetSet getTarget()
    {
        return target;
    }

    @Override
    public String getTargetString()
    {
        // Requires a non-null target.
        return target.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals, so equal jobs hash alike.
        result = prime * result + ((constraints == null) ? 0 : constraints.hashCode());
        result = prime * result + ((discoverySessionInfo == null) ? 0 : discoverySessionInfo.hashCode());
        result = prime * result + jobId;
        result = prime * result + ((target == null) ? 0 : target.hashCode());
        return result;
    }

    @Override
    public boolean isFromManualDiscovery()
    {
        Object v = getProperty("manualDiscovery");
        // Only a Boolean property counts; missing, null or non-Boolean values give false.
        return v instanceof Boolean ? (Boolean)v : false;
    }

    @Override
    public String toString()
    {
        String id = getId();
        List<String> probes = new ArrayList<>();
        for (ScanProbeDescriptor psd : probeDescriptors) {
            // Removes each "ISL-Scan" occurrence from the raw name and trims the result, so
            // "ISL-Scan Ports" becomes "Ports". Unlike getProbeString, duplicates are kept and
            // names are not formatted.
            probes.add(psd.getName().replaceAll("ISL-Scan", "").trim());
        }
        return id + " " + probes + " -> " + target + (constraints != null ? " (" + constraints + ")" : "");
    }
}
