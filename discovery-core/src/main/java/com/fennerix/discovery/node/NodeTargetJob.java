/*
 * A job that runs one probe against one target. Each credential is mapped to its own option set,
 * and the optional data source id is the one NodeJobResult reads.
 */
package com.fennerix.discovery.node;

import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeDescriptor;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.scope.CredentialWithID;

import java.util.Map;
import java.util.Set;

public interface NodeTargetJob extends NodeJob {
	ProbeDescriptor getProbeDescriptor();
	Target getTarget();
	Map<CredentialWithID, Set<Option<?>>> getCredentials();
	Long getDataSourceId();
}
