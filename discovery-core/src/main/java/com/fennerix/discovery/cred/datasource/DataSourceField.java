package com.fennerix.discovery.cred.datasource;

import java.util.Objects;

/**
 * A value for one credential field, identified by the field's id.
 */
public class DataSourceField {

	private final String id;
	private final Object value;

	public DataSourceField(String id, Object value) {
		this.id = id;
		this.value = value;
	}

	public String getId() {
		return id;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, value);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof DataSourceField) {
			DataSourceField other = (DataSourceField) o;
			return Objects.equals(id, other.id) && Objects.equals(value, other.value);
		}

		return false;
	}
}
