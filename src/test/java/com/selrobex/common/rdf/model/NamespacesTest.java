/*
 * Builds an immutable namespace table from the default bindings followed by two bindings of one
 * prefix, then checks lookups in both directions. Prefix-to-namespace lookup follows the last
 * binding of a prefix, and namespace-to-prefix lookup forgets a namespace whose prefix was
 * rebound.
 */
package com.selrobex.common.rdf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Optional;

import com.google.common.collect.Iterables;

import org.junit.Test;

/**
 * Prefix resolution of namespace bindings: a prefix resolves to the namespace it was last bound to.
 */
public class NamespacesTest {

	@Test
	public void prefixResolvesToItsLastBinding() {
		// The defaults come first and "ex" is bound twice, so the second binding is the one that
		// should win.
		Namespaces aNamespaces = new ImmutableNamespaces(Iterables.concat(Namespaces.DEFAULT,
		                                                                  Arrays.asList(new DrasatorNamespace("ex", "urn:ex:one#"),
		                                                                                new DrasatorNamespace("ex", "urn:ex:two#"))));

		assertEquals(Optional.of("urn:ex:two#"), aNamespaces.getNamespace("ex"));
		// rdfs comes from Namespaces.DEFAULT, which shows the defaults stay in place next to the
		// added bindings.
		assertEquals(Optional.of("http://www.w3.org/2000/01/rdf-schema#"), aNamespaces.getNamespace("rdfs"));
		assertEquals(Optional.of("ex"), aNamespaces.getPrefix("urn:ex:two#"));
		// After "ex" moved to the second namespace, the first namespace has no prefix left.
		assertFalse(aNamespaces.getPrefix("urn:ex:one#").isPresent());
		// An unknown prefix gives an empty Optional rather than null.
		assertFalse(aNamespaces.getNamespace("nope").isPresent());
	}
}
