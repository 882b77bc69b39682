/*
 * Prepares the operator list for join ordering by running a chain of heuristics, each on the
 * previous one's output, then hands the result to the star-join-decomposition base optimizer. The
 * one heuristic pairs each property function or values node with a regular operator sharing a
 * variable, joins the pair, and puts that join in place of both operators. Operators with no
 * partner pass through in their original order.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A wrapping {@link JoinOrderOptimizer} that applies heuristics
 * to the input operator list before delegating to its base implementation.
 *
 */
class HeuristicJoinOrderOptimizer implements JoinOrderOptimizer {

    private final JoinOrderHeuristic[] mHeuristics = new JoinOrderHeuristic[]{
        new JoinSpecialOperators()
    };
    /**
	 * Base optimizer the heuristically prepared operator list is delegated to.
	 */
	private final JoinOrderOptimizer mBaseOptimizer = new StarJoinDecompositionBasedOptimizer();

    List<PlanNode> applyHeuristics(final List<PlanNode> theOperators, final OptimizationContext theContext) {
        // With an empty heuristic array the chain would return the input list unchanged.
        return JoinOrderHeuristic.chain(mHeuristics).apply(theOperators, theContext);
    }

	@Override
	public PlanNode optimize(final List<PlanNode> theOperators, final JoinChoiceStrategy theJoinChoiceStrategy, final OptimizationContext theContext) {
		return mBaseOptimizer.optimize(applyHeuristics(theOperators, theContext), theJoinChoiceStrategy, theContext);
	}


    private interface JoinOrderHeuristic {

        List<PlanNode> apply(List<PlanNode> theOperators, OptimizationContext theContext);

        static JoinOrderHeuristic chain(final JoinOrderHeuristic[] theHeuristics) {
            return (theOperators, theContext) -> {
                List<PlanNode> aOperators = theOperators;
                for (JoinOrderHeuristic aHeuristic : theHeuristics) {
                    aOperators = aHeuristic.apply(aOperators, theContext);
                }
                return aOperators;
            };
        }
    }

    /**
     * Joins property function and values nodes with a joinable operator before the base join ordering.
     */
    private static class JoinSpecialOperators implements JoinOrderHeuristic {
        static final Set<PlanNodeType> SPECIAL_NODES = EnumSet.of(PlanNodeType.PropertyFunction, PlanNodeType.Values);

        /**
         * Marks the operators the heuristic pairs up: property functions and values nodes.
         */
        final Predicate<PlanNode> mCondition = theNode -> SPECIAL_NODES.contains(theNode.getType());

        final Comparator<? super PlanNode> mCardinalityComparator = (theOne, theTwo) -> Doubles.compare(theOne.getCardinality().value(), theTwo.getCardinality().value());

        @Override
        public List<PlanNode> apply(final List<PlanNode> theOperators, final OptimizationContext theContext) {
            List<PlanNode> aSortedSpecialNodes = null;

            for (final PlanNode theNode : theOperators) {
                if (mCondition.test(theNode)) {
                    aSortedSpecialNodes = aSortedSpecialNodes == null
                                          ? Lists.newArrayListWithExpectedSize(4)
                                          : aSortedSpecialNodes;
                    aSortedSpecialNodes.add(theNode);
                }
            }

            // With no special nodes the same list instance is returned, so callers get their input
            // back unchanged.
            if (aSortedSpecialNodes == null)
                return theOperators;

            // Ascending cardinality, so the smallest special node picks its partner first and
            // claims the largest joinable operator.
            Collections.sort(aSortedSpecialNodes, mCardinalityComparator);

            final Set<PlanNode> aSpecialNodes = Sets.newHashSet(aSortedSpecialNodes);
            final Set<PlanNode> aToRemove = Sets.newHashSetWithExpectedSize(aSortedSpecialNodes.size());
            final List<PlanNode> aResult = Lists.newArrayListWithExpectedSize(theOperators.size() - aSortedSpecialNodes.size());
            aSortedSpecialNodes.forEach(theSpecial -> {
                PlanNode aMaxJoinable = null;

                // The partner is the unpaired non-special operator with the highest cardinality that shares
                // a variable with the special node.
                for (PlanNode theNode : theOperators) {
                    // Special nodes never partner each other, and an operator already paired is
                    // skipped, so each regular operator joins at most one special node.
                    if (!aSpecialNodes.contains(theNode) && !aToRemove.contains(theNode) && !OptimizerUtil.getCommonVars(theNode, theSpecial).isEmpty()) {
                        // Only a strictly larger cardinality replaces the current pick, so among
                        // candidates of 10, 50 and 50 the first 50 encountered wins.
                        aMaxJoinable = aMaxJoinable == null
                                       || mCardinalityComparator.compare(aMaxJoinable, theNode) < 0
                                       ?  theNode
                                       : aMaxJoinable;
                    }
                }

                // A special node with no shared variable stays unpaired and is added later in its
                // original position.
                if (aMaxJoinable != null) {
					final PlanNode aJoin = new MainJoinChoiceStrategy().selectJoin(
							/* left = */ theSpecial,
							/* right = */ aMaxJoinable,
							// No outer join for this
							OuterType.None,
							// No constraint
							null,
							theContext.getCosts()
					);
					aResult.add(aJoin);

                    aToRemove.add(aMaxJoinable);
                    aToRemove.add(theSpecial);
                }
            });

            // Joined pairs come first, then all untouched operators in input order; for example
            // [A(100), V(5), B(20)] with V sharing a variable with both A and B gives [join(V, A),
            // B].
            theOperators.stream().filter(theNode -> !aToRemove.contains(theNode)).forEach(aResult::add);

            return aResult;
        }
    }
}
