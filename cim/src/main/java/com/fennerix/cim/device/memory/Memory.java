/*
 * A StorageExtent for memory that can also be linked to a BaseMetricDefinition through
 * MetricDefForME, with false passed as link's first flag.
 */
package com.fennerix.cim.device.memory;

import com.fennerix.cim.core.storageextent.StorageExtent;
import com.fennerix.cim.metrics.basemetric.BaseMetricDefinition;
import com.fennerix.cim.metrics.basemetric.MetricDefForME;
import com.fennerix.model.ModelInstance;

public class Memory extends StorageExtent {

	public Memory(ModelInstance model) {
		super(model);
	}

	public MetricDefForME assocAddMetricDefForMEDependent(BaseMetricDefinition other) { return link(other, false, false, MetricDefForME::new); }
}
