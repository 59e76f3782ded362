package com.fennerix.discovery.connector.http.responses.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that a field should be exposed and read when gathering all the resources
 * for an object.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Expose {
    // When this is empty, the field name is used as the attribute key.
    public String tagName() default "";
}
