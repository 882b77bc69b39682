/*
 * Checks how OptionParser turns name/value pairs into Options: each name is looked up among the
 * options registered in register(), and its value goes through that option's converter. The tests
 * cover conversion, an unknown name, a value the converter refuses, and a name given twice. JUnit
 * 4 builds a new instance for each test, so each test gets its own parser with both options
 * registered.
 */
package com.selrobex.drasator.api;

import java.util.Arrays;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.server.InvalidConnectionConfigurationException;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules of turning the {@code name=value} pairs of a connection string into options.
 */
public class OptionParserTest {

	private static final Option<Boolean> REASONING = Option.create("reasoning", false);

	private static final Option<String> DATABASE = Option.create("database", null);

	private final OptionParser mParser = new OptionParser();

	@Before
	public void register() {
		// Accepts only the exact strings true and false; any other value, such as maybe, raises
		// IllegalArgumentException, which valueTheConverterRefusesIsRefused expects to reach the
		// caller.
		mParser.registerOption(REASONING, theValue -> {
			if (!"true".equals(theValue) && !"false".equals(theValue)) {
				throw new IllegalArgumentException("not a boolean: " + theValue);
			}
			return Boolean.valueOf(theValue.toString());
		});
		mParser.registerOption(DATABASE, Object::toString);
	}

	@Test
	public void valuesAreConvertedByTheirOptionsFunction() {
		Options aOptions = mParser.getOptions(Arrays.asList(Pair.create("reasoning", "true"), Pair.create("database", "people")));

		assertEquals(Boolean.TRUE, aOptions.get(REASONING));
		assertEquals("people", aOptions.get(DATABASE));
	}

	@Test
	public void unknownNameIsRefused() {
		try {
			// The misspelt name matches no registered option, so the parser raises
			// IllegalArgumentException whose cause is the configuration error naming it.
			mParser.getOptions(Arrays.asList(Pair.create("reasonin", "true")));
			fail("an unknown option name was accepted");
		}
		catch (IllegalArgumentException e) {
			assertTrue(e.getCause() instanceof InvalidConnectionConfigurationException);
			assertTrue(e.getCause().getMessage().contains("reasonin"));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void valueTheConverterRefusesIsRefused() {
		mParser.getOptions(Arrays.asList(Pair.create("reasoning", "maybe")));
	}

	@Test
	public void aNameGivenTwiceTakesItsLastValue() {
		// Both pairs convert, and the later one replaces the earlier, so b is kept.
		Options aOptions = mParser.getOptions(Arrays.asList(Pair.create("database", "a"), Pair.create("database", "b")));

		assertEquals("b", aOptions.get(DATABASE));
	}
}
