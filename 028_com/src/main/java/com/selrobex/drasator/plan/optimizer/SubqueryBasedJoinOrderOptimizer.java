/*
 * Orders the joins of a list of plan operators by first splitting off nodes that act as subqueries
 * (projection, distinct, slice, order, group) from all other operators. The other operators are
 * ordered as one unit by a star-join decomposition optimizer. That single result is then treated
 * as one more node and ordered together with the subqueries by a size-based branch-and-bound
 * optimizer. Inputs of two or fewer operators skip the split.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;

/**
 * Algebraic decomposition-based optimizer. Decomposes the queries by nested queries.
 *
 *
 */
/* package */final class SubqueryBasedJoinOrderOptimizer implements JoinOrderOptimizer {

    private final JoinOrderOptimizer mDecompBasedOptimizer;

    private final JoinOrderOptimizer mBasicOptimizer;

    /**
     * Create a new {@link SubqueryBasedJoinOrderOptimizer}
     */
    public SubqueryBasedJoinOrderOptimizer() {
        this.mDecompBasedOptimizer = new StarJoinDecompositionBasedOptimizer();
        // Serves both the small-input shortcut and the final ordering of subqueries together with
        // the combined non-subquery plan.
        this.mBasicOptimizer = new SizeBasedJoinOrderOptimizer(new BranchAndBoundOptimizer());
    }

    /**
     * Keeps input order within each list; the first list holds nodes whose type is in
     * SUBQUERY_NODE_TYPES, the second holds everything else.
     */
    private Pair<List<PlanNode>, List<PlanNode>> separateOutSubqueries(final Iterable<PlanNode> theOperators) {
        final List<PlanNode> aSubqueries = Lists.newArrayList();
        final List<PlanNode> aOthers = Lists.newArrayList();

        for (final PlanNode aNode : theOperators) {
            if (SUBQUERY_NODE_TYPES.contains(aNode.getType())) {
                aSubqueries.add(aNode);
            }
            else {
                aOthers.add(aNode);
            }
        }

        return Pair.create(aSubqueries, aOthers);
    }

    private static final EnumSet<PlanNodeType> SUBQUERY_NODE_TYPES = EnumSet.of(PlanNodeType.Projection,
            PlanNodeType.Distinct,
            PlanNodeType.Slice,
            PlanNodeType.Order,
            PlanNodeType.Group);

    @Override
    public PlanNode optimize(List<PlanNode> theOperators,
                             final IndexReader theReader) {
        // Two or fewer operators go straight to the basic optimizer without splitting.
        if (theOperators.size() <= 2) {
            return this.mBasicOptimizer.optimize(theOperators, theReader);
        }

        // separate out subqueries and other operators
        final Pair<List<PlanNode>, List<PlanNode>> aPartition = this.separateOutSubqueries(theOperators);
        // Adding to this subquery list also modifies the list inside the pair.
        List<PlanNode> aNodes = aPartition.first;

        if (!aPartition.second.isEmpty()) {// optimize that part separately
            final PlanNode aNonSubQuery = this.mDecompBasedOptimizer.optimize(aPartition.second, theReader);
            aNodes.add(aNonSubQuery);
        }
        // With more than two inputs, aNodes is never empty, so get(0) is safe. For example, three
        // non-subquery operators reduce to one combined node, which is returned as is.
        return aNodes.size() > 1
                ? this.mBasicOptimizer.optimize(aNodes, theReader)
                : aNodes.get(0);
    }
}
