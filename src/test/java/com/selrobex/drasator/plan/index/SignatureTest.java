/*
 * Builds the same three-variable scan with and without the All scope and checks that the scope
 * changes the signature and is still on the canonical plan node.
 */
package com.selrobex.drasator.plan.index;

import java.util.Collections;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * A scan's signature and canonical form keep what the scan reads.
 */
public class SignatureTest {

	@Test
	public void scopeIsKept() {
		final ScanNode aAll = scan().scope(QueryDataset.Scope.All).build();

		assertNotEquals(Signature.of(Collections.singleton(scan().build())), Signature.of(Collections.singleton(aAll)));
		// withMapping yields the canonical form of the scan, and that node must still carry the
		// All scope.
		assertEquals(QueryDataset.Scope.All, ((ScanNode) Signature.withMapping(Collections.singleton(aAll)).canonicalPlanNode()).getScope());
	}

	/**
	 * Variables 5, 6 and 7 fill subject, predicate and object; the builder is returned unbuilt so
	 * a test can add a scope first.
	 */
	private static ScanNode.ScanNodeBuilder scan() {
		return PlanNodes.scan().subject(Expressions.variable(5)).predicate(Expressions.variable(6)).object(Expressions.variable(7));
	}
}
