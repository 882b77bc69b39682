package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.google.common.collect.Lists;

import java.util.EnumSet;
import java.util.List;

/**
 * To make the query optimizer handle suquery scopes, the operators that close a scope region are kept apart
 * and the remaining operators are optimized separately before everything is joined together.
 */
final class SubqueryBasedJoinOrderOptimizer implements JoinOrderOptimizer {

    private final JoinOrderOptimizer mDecompBasedOptimizer = new StarJoinDecompositionBasedOptimizer();

    private final JoinOrderOptimizer mBasicOptimizer = new SizeBasedJoinOrderOptimizer(new BranchAndBoundOptimizer());

    /**
     * Nodes of these types close a subquery scope. They are kept whole and only joined with the
     * rest, never decomposed.
     */
    private static final EnumSet<PlanNodeType> SUBQUERY_NODE_TYPES = EnumSet.of(PlanNodeType.Projection,
                                                                                           PlanNodeType.Distinct,
                                                                                           PlanNodeType.Slice,
                                                                                           PlanNodeType.Order,
                                                                                           PlanNodeType.Group);

    /**
     * Helper method to separate subqueries from other operators. Needed to get non-subquery
     * operators optimized in good order.
     *
     * @param theOperators Operators to separate
     * @return <p>
     * the subquery roots and the rest of the nodes
     * </p>
     */
    private Pair<List<PlanNode>, List<PlanNode>> separateOutSubqueries(final Iterable<PlanNode> theOperators) {
        List<PlanNode> aSubqueries = Lists.newArrayList();
        List<PlanNode> aOthers = Lists.newArrayList();

        for (PlanNode aNode : theOperators) {
            if (SUBQUERY_NODE_TYPES.contains(aNode.getType())) {
                aSubqueries.add(aNode);
            }
            else {
                aOthers.add(aNode);
            }
        }
        return Pair.create(aSubqueries, aOthers);
    }

    @Override
    public PlanNode optimize(final List<PlanNode> theOperators, final IndexReader theReader) {
        // With two or fewer operators, separating subqueries gains nothing.
        if (theOperators.size() <= 2) { return mBasicOptimizer.optimize(theOperators, theReader); }

        final Pair<List<PlanNode>, List<PlanNode>> aPartition = separateOutSubqueries(theOperators);
        final List<PlanNode> aNodes = aPartition.first;
        // The non-subquery operators are collapsed into one optimized root, which is appended to
        // the subquery list.
        if (!aPartition.second.isEmpty()) {
            final PlanNode aNonSubQuery = mDecompBasedOptimizer.optimize(aPartition.second, theReader);
            aNodes.add(aNonSubQuery);
        }
        // With more than two inputs, aNodes holds at least one node. A lone node is returned as
        // is, without a further join.
        return aNodes.size() > 1 ? mBasicOptimizer.optimize(aNodes, theReader) : aNodes.get(0);
    }
}
