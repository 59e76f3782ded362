/*
 * Describes a target found by a job, together with the id of the node that found it, an optional
 * platform spec and a list of options. The constructor tolerates a null options array and drops
 * null entries. discoveryNode returns a copy that carries another node's id.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.Target;

import java.util.ArrayList;
import java.util.List;

public class FoundTarget extends NewTarget {

	private String discoveryNodeId;
	private final List<Option<?>> options;
	private final PlatformTargetSpec platformTargetSpec;

	public FoundTarget(Target target, String discoveryNodeId, PlatformTargetSpec platformTargetSpec, Option<?>... options) {
		super(target);
		this.discoveryNodeId = discoveryNodeId;
		this.platformTargetSpec = platformTargetSpec;
		this.options = new ArrayList<>();
		// Both a null array and null elements are skipped; for example, options (a, null, b) are
		// stored as [a, b].
		if(options != null && options.length > 0){
			for(Option<?> o : options){
				if(o != null){
					this.options.add(o);
				}
			}
		}
	}

	public FoundTarget discoveryNode( DiscoveryNode discoveryNode ){
		// A new list is built from the same Option objects, and only the node id changes.
		return new FoundTarget(getTarget(), discoveryNode.getId(), platformTargetSpec, options.toArray(new Option[] {}));
	}

	public String getDiscoveryNodeId() {
		return discoveryNodeId;
	}

	public List<Option<?>> getOptions() {
		return options;
	}

	public PlatformTargetSpec getPlatformTargetSpec() {
		return platformTargetSpec;
	}

	/**
	 * When no spec is present, every platform is allowed; otherwise the decision is left to the
	 * spec.
	 */
	public boolean isAllowedPlatform( String platform){
		if( platformTargetSpec != null){
			return platformTargetSpec.isAllowedPlatform(platform);
		}
		return true; // no spec so assume allowed
	}

	/**
	 * Only the parts that are present are appended after the base "FoundTarget:target" text.
	 */
	@Override
	public String toString(){
		String s = super.toString();
		if( platformTargetSpec != null){
			s = s + " [platformTarget:"+platformTargetSpec+"]";
		}
		if(discoveryNodeId!=null){
			s += " [" + discoveryNodeId +"]";
		}
		if(options != null && !options.isEmpty()){
			s += " " + options;
		}
		return s;
	}
}
