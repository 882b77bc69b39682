/*
 * Builds a join of two scan patterns, runs CanonicalizeInserter over it with an optimization
 * context for the default dataset, then collects the Canonicalize reasoning nodes from the result.
 * The test counts them and checks what each wraps, so it fixes both how many nodes are added and
 * where they go.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.List;

import com.drasator.stark.Values;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The sameAs rewriting of a query with equality reasoning on: the values the query's patterns bind are replaced by their
 * canonical representatives (one Canonicalize node over each pattern that binds values).
 */
public class CanonicalizeInserterTest {

	@Test
	public void eachPatternThatBindsIsCanonicalized() throws Exception {
		// ?0 :p ?1 . ?1 :q :c
		final PlanNode aQuery = PlanNodes.join(PlanNodes.scan().subject(Expressions.variable(0))
		                                                       .predicate(Expressions.constant(Values.iri("urn:p"), 1))
		                                                       .object(Expressions.variable(1)).build(),
		                                       PlanNodes.scan().subject(Expressions.variable(1))
		                                                       .predicate(Expressions.constant(Values.iri("urn:q"), 2))
		                                                       .object(Expressions.constant(Values.iri("urn:c"), 3)).build());
		// The context takes its variable info from the query itself and the default dataset as
		// active graph; its first argument is null, so the inserter must not need it for this
		// plan.
		final OptimizationContext aContext = OptimizationContext.create(null, PlanVarInfo.create(aQuery), CachedActiveGraph.of(QueryDataset.DEFAULT));

		// optimizeNode on the root rewrites the whole tree; the assertions inspect the returned
		// plan, not aQuery.
		final PlanNode aRewritten = new CanonicalizeInserter().optimizeNode(aQuery, aContext);

		// Walks the rewritten tree and keeps only reasoning nodes whose operator is Canonicalize;
		// other reasoning operators are not counted.
		final List<PlanNode> aCanonicalized = PlanNodes.collect(aRewritten, theNode -> theNode instanceof ReasoningPlanNode
		                                                                              && ((ReasoningPlanNode) theNode).getReasoningOpType() == ReasoningOperatorType.Canonicalize);
		// Two, one per scan, although ?1 appears in both: the count follows patterns, not
		// variables.
		assertEquals(2, aCanonicalized.size());
		for (PlanNode aNode : aCanonicalized) {
			// Each Canonicalize wraps a scan directly, not the join above the scans.
			assertEquals(PlanNodeType.Scan, ((ReasoningPlanNode) aNode).getArg().getType());
		}
	}
}
