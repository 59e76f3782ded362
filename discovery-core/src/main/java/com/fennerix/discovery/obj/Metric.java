/*
 * Wraps a single metric of a managed element as a definition plus at most one current value, both
 * created in the given model instance. The constructor builds and links the definition and names
 * the group after it. Each setValue overload records the data type on the definition. For a
 * non-null value, it then replaces the stored value object with a fresh one tied to that
 * definition.
 */
package com.fennerix.discovery.obj;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.ext.Groups;
import com.fennerix.cim.metrics.basemetric.BaseMetricDefinition;
import com.fennerix.cim.metrics.basemetric.BaseMetricValue;
import com.fennerix.model.AbstractElementGroup;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelUtil;

import java.util.Calendar;
import java.util.Date;

@Groups({BaseMetricDefinition.class, BaseMetricValue.class})
public class Metric extends AbstractElementGroup {
	ModelInstance mInst;
	BaseMetricDefinition definition;
	BaseMetricValue value = null;


	public Metric(ModelInstance mInst, ManagedElement elem, String name, String caption, String description, BaseMetricDefinition.GatheringType_Enum gatheringTypeEnum) {
		this.mInst = mInst;
		definition = new BaseMetricDefinition(mInst);
		definition.assocAddMetricDefForMEAntecedent(elem);
		definition.setName(name);
		definition.setCaption(caption);
		definition.setDescription(description);
		// The definition id is the element id plus the name, e.g. element "cs1" and name "cpu"
		// give "cs1.cpu"; values build their own ids from it.
		definition.setInstanceID(elem.getInstanceID() + "." + name);
		definition.setTimeScope(BaseMetricDefinition.TimeScope_Enum.POINT.getValue());
		definition.setGatheringType(gatheringTypeEnum.getValue());
		this.setGroupInstanceID(definition.getInstanceID());
	}

	public void setUnits(String programmaticUnits) {
		this.definition.setProgrammaticUnits(programmaticUnits);
	}


	public void setValue(Boolean value, Date date) {
		// The data type is set before the null check, so a null value still fixes the type but
		// leaves any earlier value in place.
		this.definition.setDataType(BaseMetricDefinition.DataType_Enum.BOOLEAN.getValue());
		if(value != null) {
			setValue_(value.toString(), date);
		}
	}

	public void setValue(Integer value, Date date) {
		this.definition.setDataType(BaseMetricDefinition.DataType_Enum.UINT32.getValue());
		if(value != null) {
			setValue_(value.toString(), date);
		}
	}

	public void setValue(Long value, Date date) {
		this.definition.setDataType(BaseMetricDefinition.DataType_Enum.UINT64.getValue());
		if(value != null) {
			setValue_(value.toString(), date);
		}
	}

	public void setValue(String value, Date date) {
		this.definition.setDataType(BaseMetricDefinition.DataType_Enum.STRING.getValue());
		if(value != null) {
			setValue_(value, date);
		}
	}

	public void setValue(Calendar value, Date date) {
		this.definition.setDataType(BaseMetricDefinition.DataType_Enum.DATETIME.getValue());
		if(value != null) {
			String formattedDate = null;
			setValue_(ModelUtil.getDateFormat().format(value.getTime()), date);
		}
	}
	
	// Each call creates a new value object; its id appends the date in the safe format to the
	// definition id, so values for different dates get distinct ids.
	private void setValue_(String value, Date date) {
			this.value = new BaseMetricValue(mInst);
			this.value.assocSetMetricInstanceAntecedent(definition);
			this.value.setTimeStamp(ModelUtil.getDateFormat().format(date));
			this.value.setInstanceID(definition.getInstanceID() + "." + ModelUtil.getSafeDateFormat().format(date));
			this.value.setMetricDefinitionId(definition.getInstanceID());
	
			this.value.setMetricValue(value);
			this.value.setVolatile(false);
	}

}
