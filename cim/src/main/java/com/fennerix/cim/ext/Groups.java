/*
 * Type-level annotation kept at runtime, so code can read its list of element classes through
 * reflection while the program runs.
 */
package com.fennerix.cim.ext;

import com.fennerix.cim.core.coreelements.ManagedElement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The element classes an element group consists of. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Groups {
	Class<? extends ManagedElement>[] value();
}
