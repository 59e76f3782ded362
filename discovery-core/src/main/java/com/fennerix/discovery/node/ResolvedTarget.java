/*
 * Extends a found target with the target it resolved to, while the parent keeps the original
 * target, node id, platform spec and options.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;

public class ResolvedTarget extends FoundTarget
{
    private Target resolvedTarget;

    public ResolvedTarget(Target target, String discoveryNodeId,
            Target resolvedTarget, PlatformTargetSpec platformTarget, Option<?>... options)
    {
        super(target, discoveryNodeId, platformTarget, options);
        this.resolvedTarget = resolvedTarget;
    }

    public ResolvedTarget(FoundTarget foundTarget, Target resolvedTarget)
    {
        // Copies each field of the given found target and adds the resolved one; the options
        // become an array to fit the varargs constructor.
        this(foundTarget.getTarget(), foundTarget.getDiscoveryNodeId(),
                resolvedTarget, foundTarget.getPlatformTargetSpec(),
                foundTarget.getOptions().toArray(new Option<?>[0]));
    }

    @Override
    public ResolvedTarget discoveryNode(DiscoveryNode discoveryNode)
    {
        // Builds a copy with the new node's id that keeps the same resolved target, original
        // target, spec and options.
        return new ResolvedTarget(getTarget(), discoveryNode.getId(),
                resolvedTarget, getPlatformTargetSpec(),
                getOptions().toArray(new Option<?>[0]));
    }

    public Target getResolvedTarget()
    {
        return resolvedTarget;
    }

    @Override
    public String toString()
    {
        return super.toString() + " [resolved:" + resolvedTarget + "]";
    }
}
