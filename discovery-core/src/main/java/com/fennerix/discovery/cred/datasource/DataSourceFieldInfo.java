package com.fennerix.discovery.cred.datasource;

import com.fennerix.discovery.cred.annotations.FieldInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The FieldInfo of a getter or a field, with the type its value has.
 */
public class DataSourceFieldInfo {

	public final String id;

	/**
	 * The Java field that holds the value; blank means the id.
	 */
	public final String fieldName;

	/**
	 * The getter's return type or the field's type.
	 */
	public final Class<?> valueType;

	public DataSourceFieldInfo(Method method) {
		this(method.getAnnotation(FieldInfo.class), method.getReturnType());
	}

	public DataSourceFieldInfo(Field field) {
		this(field.getAnnotation(FieldInfo.class), field.getType());
	}

	private DataSourceFieldInfo(FieldInfo info, Class<?> valueType) {
		this.id = info.id();
		this.fieldName = info.fieldName();
		this.valueType = valueType;
	}
}
