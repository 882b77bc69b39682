package com.selrobex.common.rdf.rio;

import static org.junit.Assert.assertEquals;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import org.junit.Test;

/**
 * A value is written as its Turtle term alone (as explain plans show constants), with the given
 * prefixes used but not declared.
 */
public class TurtleValueWriterTest {

	@Test
	public void valueIsWrittenWithoutPrefixDeclarations() {
		final TurtleValueWriter aWriter = new TurtleValueWriter(Namespaces.DEFAULT);

		assertEquals("<urn:a>", aWriter.write(Values.iri("urn:a")));
		assertEquals("rdf:type", aWriter.write(RDF.TYPE));
	}
}
