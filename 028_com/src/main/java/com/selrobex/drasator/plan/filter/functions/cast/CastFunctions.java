/*
 * Guice module that adds each cast function to the multibound set of Function, so whatever injects
 * that set receives these casts together with functions other modules contribute.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Contribute the cast functions to the expression functions set.
 *
 */
public final class CastFunctions extends AbstractModule {

	@Override
	protected void configure() {
		final Multibinder<Function> aFunctionBinder = Multibinder.newSetBinder(binder(), Function.class);

		// Singleton scope means the set holds one shared instance of each cast class per injector.
		aFunctionBinder.addBinding().to(StringCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(BooleanCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(IntegerCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(FloatCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DoubleCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DecimalCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(LongCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DateTimeStampCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DateTimeCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(XsdDateCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(XsdTimeCast.class).in(Singleton.class);
	}
}
