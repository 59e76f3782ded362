/*
 * Holds a job that tests one credential against one target for a platform entry, under node
 * constraints. Its fields are set once and only read, and its identity rests on the id alone.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.scope.PlatformEntry;

public class NodeTestCredentialJob
{
    private final String id;
    private final DiscoveryNodeConstraints constraints;
    private final PlatformEntry platformEntry;
    private final Credential credential;
    private final Target target;
    
    public NodeTestCredentialJob(String id, DiscoveryNodeConstraints constraints, PlatformEntry platformEntry,
            Credential credential, Target target)
    {
        this.id = id;
        this.constraints = constraints;
        this.platformEntry = platformEntry;
        this.credential = credential;
        this.target = target;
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
        NodeTestCredentialJob other = (NodeTestCredentialJob) obj;
        // Only the id is compared, so two jobs with the same id are equal even with different
        // credentials or targets; a null id equals only another null id.
        if (id == null)
        {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    public DiscoveryNodeConstraints getConstraints()
    {
        return constraints;
    }

    public Credential getCredential()
    {
        return credential;
    }

    public String getId()
    {
        return id;
    }

    public PlatformEntry getPlatformEntry()
    {
        return platformEntry;
    }

    public Target getTarget()
    {
        return target;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the id alone to match equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // For example, target "h1" and credential "c" give "Test:h1 (c)".
        return "Test:" + target + " (" + credential + ")";
    }
}
