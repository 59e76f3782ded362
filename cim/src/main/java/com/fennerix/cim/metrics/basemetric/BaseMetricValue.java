/*
 * Single metric reading held as string value, timestamp and definition id plus a Volatile flag,
 * tied to its BaseMetricDefinition by a MetricInstance link made with both flags true. Value and
 * timestamp are passed to set as plain Strings rather than numeric or time types.
 */
package com.fennerix.cim.metrics.basemetric;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BaseMetricValue extends ManagedElement {

	public BaseMetricValue(ModelInstance model) {
		super(model);
	}

	public void setMetricDefinitionId(String value) { set("MetricDefinitionId", value); }

	public void setMetricValue(String value) { set("MetricValue", value); }

	public void setTimeStamp(String value) { set("TimeStamp", value); }

	public void setVolatile(Boolean value) { set("Volatile", value); }

	public MetricInstance assocSetMetricInstanceAntecedent(BaseMetricDefinition other) { return link(other, true, true, MetricInstance::new); }
}
