/*
 * Builds fifty nested joins, each joining the tree so far with a union of two scans, walks the
 * result once with AlgebraicVisitor and checks that the scopes it collects stay under a fixed
 * bound.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.Variable;

import org.junit.Test;
import org.openrdf.model.vocabulary.RDF;

import static com.selrobex.drasator.plan.PlanNodes.join;
import static com.selrobex.drasator.plan.PlanNodes.scan;
import static com.selrobex.drasator.plan.PlanNodes.union;
import static org.junit.Assert.assertTrue;

public class AlgebraicVisitorTests {

	@Test
	public void testExplodingNumberOfScopes() {
		AlgebraicVisitor aVisitor = new AlgebraicVisitor();
		PlanNode aLotsOfUnions = createUnions(50);
		
		aLotsOfUnions.accept(aVisitor);
		
		// Math.pow(32, 2) is 1024.0, so at most 1023 scopes pass.
		assertTrue(aVisitor.getScopes().size() < Math.pow(32, 2));
	}

	private PlanNode createUnions(int the_size) {
		PlanNode aRoot = PlanNodes.scan(new Variable(1),
		                                new Variable(-1, RDF.TYPE, 0L),
		                                new Variable(0));

		for (int i = 0; i < the_size; i++) {
			// Each pass makes the previous root the left input of a new join, so the first scan
			// ends up deepest on the left.
			aRoot = join().left(aRoot).
			               right(union().left(scan(new Variable(i), new Variable(-1, RDF.TYPE, 0L),
			                                       new Variable(0)))
			                            .right(scan(new Variable(i), new Variable(-1, RDF.TYPE, 0L),
			                                        new Variable(0))).build()).build();
		}		
		
		return aRoot;
	}
}
