package com.selrobex.drasator.spi.annotations;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.LOCAL_VARIABLE;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

/**
 * The parameter, field or result may be null. Kept at run time, so that Guice accepts a null for an injected
 * parameter or field so marked.
 */
@Documented
@Retention(RUNTIME)
@Target({ FIELD, PARAMETER, METHOD, LOCAL_VARIABLE })
public @interface Nullable {
}
