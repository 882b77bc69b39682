package com.selrobex.drasator.security;

import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A database's sensitive property groups are stored in its metadata graph as one literal each: the group is the
 * label, the property the datatype.
 */
public class SensitivePropertyTest {

	@Test
	public void groupAndPropertyReadBackFromTheStoredLiteral() {
		final SensitiveProperty aProperty = new SensitiveProperty("hr", Values.iri("urn:ex:salary"));
		final Set<Statement> aGraph = new HashSet<>();

		final Value aNode = SensitiveProperty.GRAPH_IO.write(aProperty, aGraph, "opt");

		assertTrue("the value is packed in one literal", aGraph.isEmpty());
		assertEquals(aProperty, SensitiveProperty.GRAPH_IO.read(aNode, aGraph));
		assertEquals(aProperty, SensitiveProperty.TEXT_IO.read(SensitiveProperty.TEXT_IO.write(aProperty)));
	}
}
