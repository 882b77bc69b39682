package com.selrobex.drasator.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import com.drasator.stark.vocabs.RDF;
import com.selrobex.drasator.plan.filter.Expressions;

import org.junit.Test;

/**
 * An RDF collection in a query (rdf:first / rdf:rest scans) is read as the list of its members, as
 * property functions and service parameters take their arguments; a list that never reaches
 * rdf:nil is refused and its scans are left as they were.
 */
public class PropertyFunctionsListTest {

	private final QueryTerm mList = Expressions.variable(0);
	private final QueryTerm mA = Expressions.variable(1);
	private final QueryTerm mRest = Expressions.variable(2);
	private final QueryTerm mB = Expressions.variable(3);

	private static ScanNode scan(final QueryTerm theSubject, final com.drasator.stark.IRI thePredicate, final QueryTerm theObject) {
		return PlanNodes.scan(theSubject, Expressions.constant(thePredicate), theObject);
	}

	@Test
	public void listScansGiveTheMembersInOrder() {
		final Collection<ScanNode> aScans = new HashSet<>(Arrays.asList(scan(mList, RDF.FIRST, mA), scan(mList, RDF.REST, mRest),
		                                                                scan(mRest, RDF.FIRST, mB), scan(mRest, RDF.REST, Expressions.constant(RDF.NIL))));

		assertEquals(Arrays.asList(mA, mB), PropertyFunctions.getFromScans(aScans, mList));
		// the scans the list used are consumed
		assertTrue(aScans.isEmpty());
	}

	@Test
	public void unterminatedListIsRefused() {
		final Collection<ScanNode> aScans = new HashSet<>(Arrays.asList(scan(mList, RDF.FIRST, mA), scan(mList, RDF.REST, mRest),
		                                                                scan(mRest, RDF.FIRST, mB)));
		try {
			PropertyFunctions.getFromScans(aScans, mList);
			fail("a list without rdf:nil was read");
		}
		catch (IllegalArgumentException e) {
			assertEquals(3, aScans.size());
		}
	}
}
