package com.fennerix.discovery.cred.datasource;

import com.fennerix.discovery.cred.annotations.FieldInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The current value of one credential field, with the field's index and id.
 */
public class DataSourceFieldInstance {

	public final int index;
	public final String id;
	private final Object value;

	public DataSourceFieldInstance(Method method, Object value) {
		this(method.getAnnotation(FieldInfo.class), value);
	}

	public DataSourceFieldInstance(Field field, Object value) {
		this(field.getAnnotation(FieldInfo.class), value);
	}

	private DataSourceFieldInstance(FieldInfo info, Object value) {
		this.index = info.index();
		this.id = info.id();
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
