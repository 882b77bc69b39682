/*
 * Registers the date, time and duration filter functions with Guice by adding each implementation
 * class to one shared set of Function bindings. Every statement asks Multibinder for the set
 * binder keyed on Function.class, and repeated calls within one module add to that same set, so
 * whoever injects Set<Function> receives all the classes listed here. Each class is bound in
 * Singleton scope, so an injector creates at most one instance of it. The groups cover reading
 * date and time components, building dates and durations, and arithmetic between dates, times and
 * durations.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice calls configure while it builds the injector, so installing this module is the only step
 * needed to make these functions available.
 */
public final class DatetimeFunctions extends AbstractModule
{
	/**
	 * A function class that is not listed here does not appear in the injected set, even though it
	 * sits in this package.
	 */
	@Override
	protected void configure()
	{
		// TIME
		// Current Time
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Now.class).in(Singleton.class);

		// Year Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Year.class).in(Singleton.class);
		// Month Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Month.class).in(Singleton.class);
		// Day Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Day.class).in(Singleton.class);

		// Hours Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Hours.class).in(Singleton.class);
		// Minutes Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Minutes.class).in(Singleton.class);
		// Seconds Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Seconds.class).in(Singleton.class);


		// Timezone Part
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Timezone.class).in(Singleton.class);
		// Timezone String
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(TZ.class).in(Singleton.class);

		// Create Date Time
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Date.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DateTime.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Time.class).in(Singleton.class);

		// Create Durations
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DayTimeDuration.class).in(Singleton.class);
		// Day-time and year-month durations are separate Function classes with separate bindings,
		// and most operations below are bound once for each duration kind.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(YearMonthDuration.class).in(Singleton.class);

		// Operations


		// Duration Plus Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurations.class).in(Singleton.class);

		// DateTime With Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurationToDate.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurationToDateTime.class).in(Singleton.class);
		// Only the day-time family has a Time variant; year-month durations are bound for Date and
		// DateTime only.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurationToTime.class).in(Singleton.class);

		// Duration Plus Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddYearMonthDurations.class).in(Singleton.class);

		// DateTime With Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddYearMonthDurationToDate.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddYearMonthDurationToDateTime.class).in(Singleton.class);

		// Divide Duration By Number
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DivideDayTimeDuration.class).in(Singleton.class);
		// Both divide functions delegate to CalendarUtils.divideDurationByNumber and differ only
		// in which duration datatype they accept as the first argument.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DivideYearMonthDuration.class).in(Singleton.class);

		// Multiply Duration By Number
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MultiplyDayTimeDuration.class).in(Singleton.class);
		// The multiply function checks for a day-time duration and a numeric factor, then
		// delegates to CalendarUtils.multiplyDuration.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MultiplyYearMonthDuration.class).in(Singleton.class);

		// DateTime Minus DateTime
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDates.class).in(Singleton.class);

		// DateTime Minus Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurationFromDate.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurationFromDateTime.class).in(Singleton.class);
		// As with addition, subtraction of a day-time duration is bound for Date, DateTime and
		// Time.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurationFromTime.class).in(Singleton.class);

		// Duration Minus Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurations.class).in(Singleton.class);

		// Time Minus Time
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractTimes.class).in(Singleton.class);

		// Duration Minus Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractYearMonthDurations.class).in(Singleton.class);

		// DateTime Minus Duration
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractYearMonthDurationFromDate.class).in(Singleton.class);
		// No year-month subtraction from Time is bound, matching the addition group above.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractYearMonthDurationFromDateTime.class).in(Singleton.class);



	}

}
