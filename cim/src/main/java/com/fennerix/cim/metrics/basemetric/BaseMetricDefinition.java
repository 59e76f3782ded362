/*
 * Metric definition element whose setters store data type, gathering type, units and time scope,
 * and which links itself as the antecedent of MetricDefForME to any ManagedElement. The nested
 * enums hold the integer codes that the Integer setters expect, read through getValue.
 */
package com.fennerix.cim.metrics.basemetric;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelInstance;

public class BaseMetricDefinition extends ManagedElement {

	public BaseMetricDefinition(ModelInstance model) {
		super(model);
	}

	public void setDataType(Integer value) { set("DataType", value); }

	public void setGatheringType(Integer value) { set("GatheringType", value); }

	public void setProgrammaticUnits(String value) { set("ProgrammaticUnits", value); }

	public void setTimeScope(Integer value) { set("TimeScope", value); }

	public MetricDefForME assocAddMetricDefForMEAntecedent(ManagedElement other) { return link(other, true, false, MetricDefForME::new); }

	/**
	 * For example, setDataType(DataType_Enum.UINT32.getValue()) stores 12 under DataType; the
	 * codes are sparse, so ordinal() would give different numbers.
	 */
	public enum DataType_Enum {
		BOOLEAN(1), DATETIME(3), STRING(10), UINT32(12), UINT64(13);

		private final Integer value;

		DataType_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}

	public enum TimeScope_Enum {
		UNKNOWN(0), POINT(1), INTERVAL(2), START_TO_POINT(3);

		private final Integer value;

		TimeScope_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}

	public enum GatheringType_Enum {
		UNKNOWN(0), ON_CHANGE(1), PERIODIC(2), ON_REQUEST(3);

		private final Integer value;

		GatheringType_Enum(int value) { this.value = value; }

		public Integer getValue() { return value; }
	}
}
