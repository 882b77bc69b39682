/*
 * Checks Options, which holds values under Option keys. Unset options read their defaults, setting
 * null removes a value, lookup goes by option name, and later sources win in combine and setAll.
 * Copies are independent, the unmodifiable view rejects changes, and remove returns the old value
 * or the default. Duration.valueOf parses amounts with units.
 */
package com.selrobex.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OptionsTest {

	private static final Option<Integer> SIZE = Option.create("test.size", 10);

	private static final Option<Boolean> ENABLED = Option.create("test.enabled", true);

	private static final Option<String> NAME = Option.create("test.name");

	@Test
	public void unsetOptionReadsItsDefault() {
		Options aOptions = Options.create();

		assertEquals(Integer.valueOf(10), aOptions.get(SIZE));
		assertTrue(aOptions.is(ENABLED));
		assertFalse(aOptions.contains(SIZE));
		assertFalse("no value and no default reads as false", aOptions.is(Option.create("test.flag")));
	}

	@Test
	public void settingNullRemovesTheValue() {
		Options aOptions = Options.of(SIZE, 5);
		assertEquals(Integer.valueOf(5), aOptions.get(SIZE));

		aOptions.set(SIZE, null);

		assertFalse(aOptions.contains(SIZE));
		// After setting null removes the 5, get falls back to the default 10.
		assertEquals(Integer.valueOf(10), aOptions.get(SIZE));
	}

	@Test
	public void optionsAreKeyedByName() {
		// This option has no default but shares SIZE's name, so a value set through it is found
		// through SIZE.
		Options aOptions = Options.of(Option.create("test.size"), 3);

		assertEquals(Integer.valueOf(3), aOptions.get(SIZE));
	}

	@Test
	public void laterOptionsWinInCombineAndSetAll() {
		Options aFirst = Options.of(SIZE, 1, NAME, "a");
		Options aSecond = Options.of(SIZE, 2);

		Options aCombined = Options.combine(aFirst, aSecond);
		assertEquals(Integer.valueOf(2), aCombined.get(SIZE));
		assertEquals("a", aCombined.get(NAME));

		// setAll copies in call order, so aFirst, applied last, wins with 1.
		assertEquals(Integer.valueOf(1), Options.create().setAll(aSecond).setAll(aFirst).get(SIZE));
	}

	@Test
	public void copyIsIndependent() {
		Options aOptions = Options.of(SIZE, 1);
		Options aCopy = aOptions.copy();

		aCopy.set(SIZE, 2);

		assertEquals(Integer.valueOf(1), aOptions.get(SIZE));
		assertEquals(Integer.valueOf(2), aCopy.get(SIZE));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void unmodifiableRejectsChanges() {
		Options.unmodifiable(Options.of(SIZE, 1)).set(SIZE, 2);
	}

	@Test
	public void removeReturnsTheOldValueOrTheDefault() {
		Options aOptions = Options.of(NAME, "x");

		assertEquals("x", aOptions.remove(NAME));
		// The second remove finds nothing and NAME has no default, so it returns null. SIZE was
		// never set, so remove returns its default 10.
		assertNull(aOptions.remove(NAME));
		assertEquals(Integer.valueOf(10), aOptions.remove(SIZE));
	}

	@Test
	public void durationParsesAmountsWithUnits() {
		assertEquals(TimeUnit.MINUTES.toMillis(5), Duration.valueOf("5m").getMillis());
		// "1h30m" adds 3600000 and 1800000 ms. A bare number such as "2000" is read as
		// milliseconds.
		assertEquals(TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30), Duration.valueOf("1h30m").getMillis());
		assertEquals(TimeUnit.SECONDS.toMillis(2), Duration.valueOf("2000").getMillis());
	}
}
