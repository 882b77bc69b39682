/*
 * Checks how OptionsIO parses text into option values and writes option values out as text
 * properties, through callbacks that receive each result.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Option;
import com.google.common.collect.ImmutableList;
import org.junit.Test;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Reading option values from text properties.
 */
public class OptionsIOTest {

	@Test
	public void listOptionReadsEachElement() {
		final Option<Collection<String>> aOption = Option.create("test.options.io.list", ImmutableList.of("a"));
		final AtomicReference<Object> aRead = new AtomicReference<>();

		// The text "b,c" is split at the comma into a two-element list, which the callback
		// receives in place of the default ["a"].
		OptionsIO.readProperties(aOption, "b,c", (theOption, theValue) -> aRead.set(theValue));

		assertEquals(ImmutableList.of("b", "c"), aRead.get());
	}

	@Test
	public void collectionNeitherListNorSetIsSkipped() {
		final Option<Collection<String>> aOption = Option.create("test.options.io.collection", null);
		final Map<String, String> aWritten = new HashMap<>();

		// An unmodifiable view is a Collection that is neither a List nor a Set, so the writer
		// puts nothing in the map.
		OptionsIO.writeProperties(aOption, Collections.unmodifiableCollection(ImmutableList.of("a")), aWritten::put);

		assertTrue(aWritten.isEmpty());
	}
}
