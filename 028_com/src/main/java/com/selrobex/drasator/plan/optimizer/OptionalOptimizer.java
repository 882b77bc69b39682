package com.selrobex.drasator.plan.optimizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks optimizer types; only type declarations can carry it.
 */
@Retention(RetentionPolicy.RUNTIME) // we need to be able to query the annotations at runtime
@Target(ElementType.TYPE)
public @interface OptionalOptimizer {}
