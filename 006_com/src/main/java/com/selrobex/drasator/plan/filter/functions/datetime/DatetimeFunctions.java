/*
 * Guice module that adds fourteen date and time functions to one set binding of Function. Each
 * line asks Multibinder for the set binder under the same binder and key, and then binds one more
 * element to a concrete class.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module binding the date and time {@link Function} implementations.</p>
 */
public final class DatetimeFunctions extends AbstractModule {
	@Override
	protected void configure() {
		// Calling newSetBinder again for the same key contributes to the same set, so repeating it
		// on each line only adds elements.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Now.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Year.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Month.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Day.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Hours.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Minutes.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Seconds.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Timezone.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(TZ.class);
		// Date here is this package's function class, not java.util.Date.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Date.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DateTime.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Time.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DayTimeDuration.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(YearMonthDuration.class);
	}
}
