/*
 * Guice module that adds Bound, Coalesce, If and In to the Function set multibinding, each in
 * Singleton scope, so the injector creates one instance per class. Code that injects the Function
 * set receives these four alongside any other contributions to the same multibinder.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module to bind miscellaneous function implementations</p>
 *
 */
public final class MiscFunctions extends AbstractModule {
	@Override
	protected void configure() {
		Multibinder<Function> aFunctionBinder = Multibinder.newSetBinder(binder(), Function.class);

		aFunctionBinder.addBinding().to(Bound.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(Coalesce.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(If.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(In.class).in(Singleton.class);
	}
}
