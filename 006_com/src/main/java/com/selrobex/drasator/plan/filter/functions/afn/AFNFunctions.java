/*
 * A Guice module that adds five function classes to the set of Function bindings that
 * FunctionRegistry reads.
 */
package com.selrobex.drasator.plan.filter.functions.afn;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * 
 * Functions provided by ARQ
 * 
 */
public final class AFNFunctions extends AbstractModule {

	protected void configure() {
		
		// Each call yields the same set binder for Function, so all five classes join one set;
		// Singleton scope gives one shared instance per class.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Min.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Max.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(E.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(PI.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SQRT.class).in(Singleton.class);
	}
}
