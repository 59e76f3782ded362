package com.fennerix.discovery.cred.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter or a field of a credential as a settable credential field. The value is written
 * to the Java field named by fieldName, or by id when fieldName is blank.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface FieldInfo {

	/**
	 * The position of the field among the fields of the credential.
	 */
	int index();

	String id();

	String label();

	FieldType type();

	FieldCategory category() default FieldCategory.GENERAL;

	/**
	 * Whether the value describes the credential, so it may be shown where the credential is listed.
	 */
	boolean descriptiveField() default false;

	String defaultValue() default "";

	boolean optional() default false;

	String placeholder() default "";

	/**
	 * The id of another field whose value this field depends on.
	 */
	String referencedFieldInfoId() default "";

	/**
	 * The name of the Java field that holds the value; blank means the id.
	 */
	String fieldName() default "";
}
