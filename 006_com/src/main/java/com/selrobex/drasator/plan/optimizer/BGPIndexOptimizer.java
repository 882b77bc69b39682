/*
 * Replaces matched parts of a query plan with BGP index plan nodes. The strategy returns a map
 * from signatures to sets of normalized plan nodes. Each normalized node's underlying plan node is
 * mapped to a new BGP index node built from it. A ReplacingPlanNodeVisitor then swaps those nodes
 * into the tree.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ReplacingPlanNodeVisitor;
import com.selrobex.drasator.plan.index.Signature;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * A plan node optimizer which replaces matching plan nodes with BGP index plan nodes.
 */
class BGPIndexOptimizer implements PlanNodeOptimizer {

	/**
	 * Decides which plan nodes are replaced and under which signature; each call to optimize asks
	 * it afresh for the current plan.
	 */
	private final BGPIndexStrategy mStrategy;

	BGPIndexOptimizer(BGPIndexStrategy theBGPIndexMapCreator) {
		mStrategy = theBGPIndexMapCreator;
	}

	/**
	 * Always return false since the optimizer doesn't update the usage of
	 * variables.
	 */
	@Override
	public boolean updatesVariableUsage() {
		return false;
	}

	@Override
	public PlanNode optimize(PlanNode theNode, PlanVarInfo theInfo,
			IndexReader theReader) throws DrasatorException {

		// Keyed by the original plan node, so a plan node listed under two signatures keeps only
		// whichever entry is put last.
		Map<PlanNode, BGPIndexPlanNode> theBGPIndexMap = Maps.newHashMap();
		Map<Signature, Set<NormalizedPlanNode>> theReplacementMap = mStrategy
				.getReplacementMap(theNode);
		for (Signature key : theReplacementMap.keySet()) {
			for (NormalizedPlanNode normalizedPlanNode : theReplacementMap
					.get(key)) {
				theBGPIndexMap.put(normalizedPlanNode.getPlanNode(),
						createBGPIndexPlanNode(normalizedPlanNode, key));
			}
		}
		// When the strategy matched nothing, the very same input node is returned and no visitor
		// is built.
		if (theBGPIndexMap.isEmpty())
			return theNode;

		ReplacingPlanNodeVisitor aReplacingVisitor = new ReplacingPlanNodeVisitor(
				theBGPIndexMap);
		return aReplacingVisitor.replace(theNode);
	}

	/**
	 * The new node copies the matched node's cardinality and its subject, predicate, object,
	 * context, assured and all-variable sets into immutable sets. It also keeps the normalized
	 * node and its signature, so the rest of the plan sees the same variables as before the swap.
	 */
	private BGPIndexPlanNode createBGPIndexPlanNode(
			NormalizedPlanNode theNormalizedPlanNode, Signature theSignature) {
		ImmutableSet.Builder<Integer> theSubjVarsBuilder = ImmutableSet
				.<Integer> builder();
		ImmutableSet.Builder<Integer> thePredVarsBuilder = ImmutableSet
				.<Integer> builder();
		ImmutableSet.Builder<Integer> theObjVarsBuilder = ImmutableSet
				.<Integer> builder();
		ImmutableSet.Builder<Integer> theContextVarsBuilder = ImmutableSet
				.<Integer> builder();
		ImmutableSet.Builder<Integer> theAssuredVarsBuilder = ImmutableSet
				.<Integer> builder();
		ImmutableSet.Builder<Integer> theAllVarsBuilder = ImmutableSet
				.<Integer> builder();

		PlanNode aPlanNode = theNormalizedPlanNode.getPlanNode();

		theSubjVarsBuilder.addAll(aPlanNode.getSubjectVars());
		thePredVarsBuilder.addAll(aPlanNode.getPredicateVars());
		theObjVarsBuilder.addAll(aPlanNode.getObjectVars());
		theContextVarsBuilder.addAll(aPlanNode.getContextVars());
		theAssuredVarsBuilder.addAll(aPlanNode.getAssuredVars());
		theAllVarsBuilder.addAll(aPlanNode.getAllVars());

		return new BGPIndexPlanNode(1.0, aPlanNode.getCardinality(),
				theSubjVarsBuilder.build(), thePredVarsBuilder.build(),
				theObjVarsBuilder.build(), theContextVarsBuilder.build(),
				theAssuredVarsBuilder.build(), theAllVarsBuilder.build(),
				theNormalizedPlanNode, theSignature);
	}
}
