package com.selrobex.common.rdf.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Equality of IRIs: two IRIs with the same full string are equal however they were split.
 */
public class DrasatorIRITest {

	@Test
	public void sameStringSplitElsewhereIsEqual() {
		assertEquals(new DrasatorIRI("urn:ex:a#b/c"), new DrasatorIRI("urn:ex:a#b/", "c"));
	}
}
