package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Finds, among the patterns of a scope, the most selective ones connected to a set of variables, to be
 * evaluated together with (pushed into) a node that binds these variables.
 */
public final class SelectivePatterns {

	private SelectivePatterns() {
	}

	/**
	 * Gathers at most theMax leaf patterns of theCandidates, one at a time: each step takes the pattern
	 * with the lowest estimated cardinality among those that share a variable with theVars or with a
	 * pattern taken before. Returns the scope of the patterns taken (empty if none shares a variable),
	 * with its costs estimated.
	 */
	public static ScopeNode findJoined(final Iterable<? extends PlanNode> theCandidates, final Set<Integer> theVars,
	                                   final Costs theCosts, final int theMax) {
		final List<PlanNode> aRemaining = new ArrayList<>();
		for (PlanNode aNode : theCandidates) {
			if (aNode instanceof LeafNode) {
				aRemaining.add(theCosts.costOf(aNode));
			}
		}

		final Set<Integer> aVars = Sets.newHashSet(theVars);
		final List<PlanNode> aJoined = new ArrayList<>();
		while (aJoined.size() < theMax) {
			PlanNode aBest = null;
			for (PlanNode aNode : aRemaining) {
				if (!Collections.disjoint(aNode.getAllVars(), aVars)
				    && (aBest == null || cardinality(aNode) < cardinality(aBest))) {
					aBest = aNode;
				}
			}
			if (aBest == null) {
				break;
			}
			aRemaining.remove(aBest);
			aJoined.add(aBest);
			aVars.addAll(aBest.getAllVars());
		}

		return theCosts.costOfAll(PlanNodes.scopeOf(aJoined));
	}

	private static double cardinality(final PlanNode theNode) {
		return theNode.getCardinality().isKnown() ? theNode.getCardinality().value() : Double.POSITIVE_INFINITY;
	}
}
