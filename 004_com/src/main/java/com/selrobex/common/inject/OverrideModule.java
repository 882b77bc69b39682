package com.selrobex.common.inject;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Guice module whose bindings override those of the given modules: such modules are applied
 * after (over) all the others.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OverrideModule {

	/**
	 * The modules whose bindings this one overrides
	 */
	Class<?>[] value() default {};
}
