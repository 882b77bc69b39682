/*
 * Guice module that adds the seven cast functions to the multibound set of Function, each bound in
 * Singleton scope. Code that injects that set receives one shared instance of each cast.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class CastFunctions extends AbstractModule {
	@Override
	protected void configure() {

		// newSetBinder contributes to the set shared with other modules that bind Function, rather
		// than replacing it.
		Multibinder<Function> aFunctionBinder = Multibinder.newSetBinder(binder(), Function.class);

		aFunctionBinder.addBinding().to(StringCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(BooleanCast.class).in(Singleton.class);

		aFunctionBinder.addBinding().to(IntegerCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(FloatCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DoubleCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DecimalCast.class).in(Singleton.class);

		aFunctionBinder.addBinding().to(DateTimeCast.class).in(Singleton.class);
	}

}
