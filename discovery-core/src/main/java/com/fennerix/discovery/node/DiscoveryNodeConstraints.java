package com.fennerix.discovery.node;

import java.util.Objects;

/**
 * Contains constraints which have to be met by an External Discovery Node to
 * run a specific {@link NodeJob}. 
 */
public class DiscoveryNodeConstraints {
	/* 
	 * External Node Constraints
	 */
	private final String proxyId;
	
	public DiscoveryNodeConstraints(final String proxyId){
		this.proxyId = proxyId;
	}

	/**
	 * Test if these node constraints are a subset of the given constraints.
	 * @param otherNodeConstraints other constraints
	 * @return	true if the other constraints are null or have the same proxy id
	 */
	public boolean isSubSet(DiscoveryNodeConstraints otherNodeConstraints){
		// A null argument places no constraint, so this always matches.
		if(otherNodeConstraints == null){
			return true;
		}

		// Only the proxy id is compared, and two null ids match, so the check works both ways.
		return Objects.equals(this.proxyId, otherNodeConstraints.getProxyId());
	}
	
	/**
	 * Compute the hashcode based on the proxy id
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		// The hash uses only proxyId, the same field equals compares.
		result = prime * result
				+ ((proxyId == null) ? 0 : proxyId.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final DiscoveryNodeConstraints other = (DiscoveryNodeConstraints) obj;
		if (proxyId == null) {
			if (other.proxyId != null) {
				return false;
			}
		} else if (!proxyId.equals(other.proxyId)) {
			return false;
		}
		return true;
	}

	public String getProxyId() {
		return proxyId;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ProxyId:").append(proxyId);
		return sb.toString();
	}
}
