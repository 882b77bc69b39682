/*
 * Marks a field with a regular expression that stays readable through reflection at runtime,
 * defaulting to ".*".
 */
package com.selrobex.drasator.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Pattern {
	String regex() default ".*";
}
