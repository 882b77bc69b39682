package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expressions;

import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The variable renaming found by the isomorphism checker must be one-to-one.
 */
public class PlanNodeIsomorphismCheckerTest {

	@Test
	public void aVariableUsedTwiceIsNotIsomorphicToTwoVariables() {
		// ?0 :p ?1 against ?0 :p ?0: ?0 would have to stand for both ?0 and ?1
		assertFalse(new PlanNodeIsomorphismChecker().set(scan(0, 1), scan(0, 0)).check());
		// the same pattern with the same variables still is
		assertTrue(new PlanNodeIsomorphismChecker().set(scan(0, 0), scan(0, 0)).check());
	}

	private static PlanNode scan(final int theSubject, final int theObject) {
		return PlanNodes.scan().subject(Expressions.variable(theSubject))
		                .predicate(Expressions.constant(Values.iri("urn:p"), 1))
		                .object(Expressions.variable(theObject)).build();
	}
}
