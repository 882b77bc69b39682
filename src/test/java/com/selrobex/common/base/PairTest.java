/*
 * Checks that collecting a stream of pairs through Pair.toMap keeps a pair whose second value is
 * null, so its key stays in the map mapped to null.
 */
package com.selrobex.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;

public class PairTest {

	@Test
	public void toMapKeepsNullSecondValues() {
		Map<String, Integer> aMap = Stream.of(Pair.create("a", 1), Pair.<String, Integer>create("b", null)).collect(Pair.toMap());

		assertEquals(Integer.valueOf(1), aMap.get("a"));
		// get alone returns null for both a missing key and a key mapped to null, so containsKey
		// is what shows that "b" was kept.
		assertTrue(aMap.containsKey("b"));
		assertNull(aMap.get("b"));
	}
}
