/*
 * Base type for credentials. It keeps an optional link to connection info, gives masking helpers
 * for secret values, and maps FieldInfo-annotated getters and fields to and from DataSourceField
 * lists by reflection. toFields reads each annotated member's current value into instances sorted
 * by index. setFields calls toFields first, so current values are on hand while each incoming
 * field is converted, then writes each value straight into the matching Java field. Subclasses
 * supply copy and overlaySettingsFrom.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.discovery.cred.datasource.DataSourceException;
import com.fennerix.discovery.cred.datasource.DataSourceField;
import com.fennerix.discovery.cred.datasource.DataSourceFieldInfo;
import com.fennerix.discovery.cred.datasource.DataSourceFieldInstance;
import com.fennerix.discovery.cred.datasource.DataSourceUtil;
import com.fennerix.model.ModelUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class Credential {

	/**
	 * A link back to the connection info for this credential.
	 */
	private ConnectInfo connInfo = null;

	protected Credential() {
	}

	public void setConnectInfo(ConnectInfo connInfo) {
		this.connInfo = connInfo;
	}

	public ConnectInfo getConnectInfo() {
		return connInfo;
	}

	/**
	 * Return whether given string is null or containing all '*' characters
	 */
	public static boolean isNullOrAllStars(String maskedValue) {
		if (maskedValue == null) {
			return true;
		}
		// An empty string has no characters to fail the loop, so it counts as all stars, as null
		// does. For example "***" gives true, and "a*" gives false at index 0.
		for (int i = 0; i < maskedValue.length(); i++) {
			if (maskedValue.charAt(i) != '*') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Convert a password string to stars for display
	 */
	protected static String passwordToStars(String password) {
		if (password == null) {
			return null;
		}
		if (password.isEmpty()) {
			return "";
		}
		// Every non-empty password becomes the same eight stars, so "ab" and a long secret mask
		// alike and the length is not shown. The result always passes isNullOrAllStars.
		return "********";
	}

	@Override
	public int hashCode() {
		// Null connect info hashes to 1, a neutral factor for subclasses that multiply this value,
		// as CommunityCredential does.
		return (connInfo == null ? 1 : connInfo.hashCode());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof Credential) {
			// At this level, any two credentials are equal when their connect info matches,
			// whatever their subclass; subclasses add their own class and value checks.
			return ModelUtil.safeEquals(this.connInfo, ((Credential) o).connInfo);
		}

		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public abstract Credential copy();

	public abstract Credential overlaySettingsFrom(Credential credential, boolean onlyIfEmpty);

	/**
	 * Get the fields for this credential object.
	 */
	public List<DataSourceFieldInstance> toFields() throws DataSourceException {
		List<DataSourceFieldInstance> returnInfos = new ArrayList<>();
		try {
			// Collect source info for methods
			for (Method method: DataSourceUtil.getAllMethods(this.getClass()).values()) {
				FieldInfo fi = method.getAnnotation(FieldInfo.class);
				if (fi != null) {
					returnInfos.add(new DataSourceFieldInstance(method, method.invoke(this)));
				}
			}
			// Collect source info for fields
			for (Field field: DataSourceUtil.getAllFields(this.getClass()).values()) {
				FieldInfo fi = field.getAnnotation(FieldInfo.class);
				if (fi != null) {
					returnInfos.add(new DataSourceFieldInstance(field, field.get(this)));
				}
			}
		} catch (Exception e) {
			// Any reflection failure, including an exception thrown inside a getter, stops the
			// whole collection and is wrapped with the class name.
			throw new DataSourceException("Failed to get fields for " + this.getClass().getSimpleName(), e);
		}
		// Sort by field index
		Collections.sort(returnInfos, new Comparator<DataSourceFieldInstance>() {
			@Override public int compare(DataSourceFieldInstance o1, DataSourceFieldInstance o2) {
				return Integer.compare(o1.index, o2.index);
			}
		});
		return returnInfos;
	}

	/**
	 * Set the data of fields for this credential from the given field values.
	 */
	public void setFields(List<DataSourceField> fields) throws DataSourceException {
		//Build map of fields for mapping later on in the code
		Map<String,DataSourceFieldInstance> myFields = toFields().stream().collect(Collectors.toMap(e -> e.id, e -> e));

		// The map of current values just above throws IllegalStateException from toMap if two
		// entries share an id, before anything is written. This annotation map decides which
		// incoming ids are accepted.
		Map<String,DataSourceFieldInfo> fieldInfoMethods = DataSourceUtil.getFieldInfoAnnotatedFields(this.getClass());

		for(DataSourceField field: fields) {
			DataSourceFieldInfo fieldInfo = fieldInfoMethods.get(field.getId());
			// Thrown outside the try, so an unknown id surfaces as IllegalArgumentException, not
			// DataSourceException.
			if(fieldInfo == null) {
				throw new IllegalArgumentException("Field " + field.getId() + " does not exist for credential " + this.getClass().getSimpleName());
			}

			try {
				// Conversion receives the whole incoming list and the current values as well as
				// this field, so other fields are available to it.
				Object value = DataSourceUtil.unwrapToValueType(fieldInfo.valueType, fields, myFields, field);

				Field fieldToSet;
				// A non-blank fieldName on the annotation names the Java field to write; otherwise
				// the field id is used as the field name.
				if (!fieldInfo.fieldName.isBlank()) {
					fieldToSet = DataSourceUtil.getField(this.getClass(), fieldInfo.fieldName);
				} else {
					fieldToSet = DataSourceUtil.getField(this.getClass(), fieldInfo.id);
				}

				// Needed because the target fields are protected or private. The value is written
				// directly, without going through any setter.
				fieldToSet.setAccessible(true);
				fieldToSet.set(this, value);
			} catch (Exception e) {
				// Failures are wrapped with the field id. Nothing is rolled back, so fields
				// earlier in the list keep their new values.
				throw new DataSourceException("Failed to set field value for '" + field.getId() + "'", e);
			}
		}
	}
}
