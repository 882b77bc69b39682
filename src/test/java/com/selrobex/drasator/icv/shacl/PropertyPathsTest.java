package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.Values;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A SHACL property path is spliced into the queries that find a shape's value nodes and violations, so it must
 * render as a SPARQL property path.
 */
public class PropertyPathsTest {

	@Test
	public void shaclPathRendersAsSparqlPropertyPath() {
		PropertyPaths.PropertyPath aPath = PropertyPaths.sequence(PropertyPaths.inverse(PropertyPaths.predicate(Values.iri("urn:knows"))),
		                                                          PropertyPaths.zeroOrMore(PropertyPaths.alternative(PropertyPaths.predicate(Values.iri("urn:a")),
		                                                                                                             PropertyPaths.predicate(Values.iri("urn:b")))));

		assertEquals("^<urn:knows>/(<urn:a>|<urn:b>)*", aPath.toString());
	}
}
