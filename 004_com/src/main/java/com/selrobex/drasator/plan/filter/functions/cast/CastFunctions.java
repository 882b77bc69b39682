/*
 * Registers the ten casting functions with Guice, so an injector built from this module supplies
 * each of them as a member of a Set<Function>.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Add all the casting functions to an injector</p>
 */
public final class CastFunctions extends AbstractModule {

	@Override
	protected void configure() {
		// The set binder adds to one shared Set<Function> binding, so other modules that bind
		// Function the same way add members to it instead of replacing it.
		Multibinder<Function> aFunctionBinder = Multibinder.newSetBinder(binder(), Function.class);

		// Singleton scope makes Guice create each cast class once per injector and place that one
		// instance in the set.
		aFunctionBinder.addBinding().to(StringCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(BooleanCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(IntegerCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(FloatCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DoubleCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DecimalCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DateTimeStampCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(DateTimeCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(XsdDateCast.class).in(Singleton.class);
		aFunctionBinder.addBinding().to(XsdTimeCast.class).in(Singleton.class);
	}
}
