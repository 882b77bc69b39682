package com.selrobex.drasator.plan;

import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import com.drasator.stark.vocabs.RDF;
import com.selrobex.drasator.plan.filter.Expressions;

import org.junit.Test;

/**
 * A union of branches where one branch repeats another's patterns: only a branch holding more than
 * another one's patterns is redundant.
 */
public class NonRedundantUnionTest {

	private static ScopeNode typeScope() {
		return PlanNodes.scopeOf(PlanNodes.scan(Expressions.variable(0), Expressions.constant(RDF.TYPE), Expressions.variable(1)));
	}

	@Test
	public void twoEqualBranchesAreNotBothDropped() {
		final PlanNode aUnion = PlanNodes.createNonRedundantUnion(Arrays.asList(typeScope(), typeScope()));

		assertNotEquals(PlanNodeType.Empty, aUnion.getType());
	}
}
