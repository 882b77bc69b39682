/*
 * Guice binding annotation that selects the ReasonerFactory injected into ReasonerGroup's SL slot;
 * it can be used on fields, parameters and methods.
 */
package com.selrobex.drasator.reasoning;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SL {
}
