/*
 * Dependency linking a BaseMetricValue to its BaseMetricDefinition, created from BaseMetricValue
 * with both link flags true.
 */
package com.fennerix.cim.metrics.basemetric;

import com.fennerix.cim.core.coreelements.Dependency;
import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class MetricInstance extends Dependency {

	public MetricInstance(ModelInstance model, ManagedElement first, ManagedElement second) {
		super(model, first, second);
	}
}
