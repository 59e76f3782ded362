/*
 * Resolves the address of one found target and, when that yields a result, reports it to the
 * listener for its job before returning it. The lookup itself is TargetResolver.resolveTarget;
 * when it returns null, the task returns null without notifying the listener.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.discovery.Target;
import com.fennerix.discovery.node.AddressResolveListener;
import com.fennerix.discovery.node.FoundTarget;
import com.fennerix.discovery.node.NodeJob;
import com.fennerix.discovery.node.ResolvedTarget;
import com.fennerix.logging.LoggerFactory;

import java.util.concurrent.Callable;

public class TargetResolveTask implements Callable<FoundTarget> {

	private final AddressResolveListener addressResolveListener;

	private final TargetResolver targetResolver;

	private final NodeJob job;

	private final FoundTarget target;

	public TargetResolveTask(
			AddressResolveListener addressResolveListener,
			TargetResolver targetResolver, NodeJob job, FoundTarget target) {
		this.addressResolveListener = addressResolveListener;
		this.targetResolver = targetResolver;
		this.job = job;
		this.target = target;
	}

	@Override
	public FoundTarget call() throws Exception {
		Target fqdn = this.targetResolver.resolveTarget(target.getTarget());
		if (fqdn != null) {
			LoggerFactory.getLogger(getClass()).debug(
					"Resolving:" + this.target.getTarget() + " = " + fqdn);

			ResolvedTarget resolved = new ResolvedTarget(target, fqdn);

			// Called on the executing thread before the result is returned.
			this.addressResolveListener.targetResolved(job, resolved);

			return resolved;
		}
		return null;
	}
}
