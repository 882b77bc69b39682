/*
 * Removes patterns from a scope when the same nodes already occur as leaves nested inside the
 * scope's joined children, but only while doing so does not raise the estimated cardinality. Each
 * joined child is transformed first, and then an inner visitor walks it, gathering the leaves
 * found below a nested scope, union, minus or join into one set that is shared across all children
 * of the scope. Union keeps only the leaves common to both branches, while minus and outer join
 * keep only their left side. reduce then tries the scope nodes found in that set one by one
 * against the statistics estimate.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * A {@link AlgebraicRewriter} that eliminates triple patterns that are redundant (e.g. leaves in a
 * star query)
 */
@OptionalOptimizer
class EliminateRedundancyRewriter extends AlgebraicRewriter {

    @Override
    public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theOptimizationContext) throws DrasatorException {
        Visitor v = new Visitor(theOptimizationContext);
        theNode.accept(v);
        return v.getNode();
    }

    @Override
    public String name() {
        return "duplicates.eliminate";
    }

    private static final class Visitor extends OptimizingVisitor {
        private final OptimizationContext mContext;

        public Visitor(final OptimizationContext theContext) {
            super(1);
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(final ScopeNode theScope) {
            // Scans are copied untransformed, and the transformed joined children are appended
            // after them, so the rebuilt scope lists scans first.
            final List<PlanNode> aChildren = Lists.newArrayList(theScope.getScans());
            // A mutable holder lets computeJoined swap in a fresh set and restore the outer one
            // from inside the anonymous visitor.
            final MutableObject<Set<PlanNode>> aNestedJoined = new MutableObject<>(Sets.newHashSet());
            for (PlanNode aChild : theScope.getJoined()) {
                aChild = TransformingPlanNodeVisitor.transform(aChild, this);
                // determine which leaf nodes of the child are potentially redundant
                aChild.accept(new BasePlanNodeVisitor() {
                    // Nesting depth: leaves are only recorded when the depth is above zero, so a
                    // joined child that is itself a leaf never marks itself.
                    int mLevel = 0;

                    @Override
                    protected void defaultVisit(final PlanNode theNode) {
                        if (mLevel > 0) {
                            aNestedJoined.getValue().add(theNode);
                        }
                    }

                    @Override
                    protected void unaryVisit(final UnaryPlanNode theNode) {
                        // A unary node counts as a single leaf, and its argument is not visited.
                        defaultVisit(theNode);
                    }

                    @Override
                    public void visit(final ScopeNode theNode) {
                        mLevel++;
                        theNode.getAllNodes().forEach((n) -> n.accept(this));
                        mLevel--;
                    }

                    // Collects one branch into an empty set and then restores the caller's set, so
                    // the caller decides how to merge the branch, for example by intersection for
                    // a union.
                    private Set<PlanNode> computeJoined(final PlanNode theNode) {
                        final Set<PlanNode> aJoined = aNestedJoined.getValue();
                        aNestedJoined.setValue(Sets.newHashSet());
                        theNode.accept(this);
                        try {
                            return aNestedJoined.getValue();
                        } finally {
                            aNestedJoined.setValue(aJoined);
                        }
                    }

                    @Override
                    public void visit(final UnionPlanNode theNode) {
                        mLevel++;
                        // Only leaves present on both branches are taken: if the left branch gives
                        // {A, B} and the right gives {B, C}, only B is added.
                        aNestedJoined.getValue().addAll(Sets.intersection(computeJoined(theNode.getLeft()),
                                computeJoined(theNode.getRight())));
                        mLevel--;
                    }

                    @Override
                    public void visit(final MinusPlanNode theNode) {
                        mLevel++;
                        // The right side of a minus only discards solutions, so only leaves from
                        // the left side are recorded.
                        aNestedJoined.getValue().addAll(computeJoined(theNode.getLeft()));
                        mLevel--;
                    }

                    @Override
                    public void visitJoin(final JoinPlanNode theNode) {
                        mLevel++;
                        aNestedJoined.getValue().addAll(computeJoined(theNode.getLeft()));
                        // For an outer join, the right side's leaves may be unmatched, so they are
                        // not recorded.
                        if (!theNode.isOuter()) {
                            aNestedJoined.getValue().addAll(computeJoined(theNode.getRight()));
                        }
                        mLevel--;
                    }
                });

                aChildren.add(aChild);
            }

            final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();
            reduce(aChildren, aNestedJoined.getValue()).forEach(aBuilder::join);
            return aBuilder.build();
        }

        private Stream<PlanNode> reduce(final List<PlanNode> theScopeNodes, final Set<PlanNode> theNestedJoined) {
            // A lazy stream over the scope nodes that appear in the nested set; hasNext tells
            // whether any candidate exists at all.
            final Iterator<PlanNode> aRedundantIter = theScopeNodes.stream()
                                                                   .filter(theNestedJoined::contains)
                                                                   .iterator();
            // no redundant leaf nodes in the scope
            if (!aRedundantIter.hasNext()) {
                return theScopeNodes.stream();
            }

            final Set<PlanNode> aToRemove = Sets.newHashSet();
            final Cardinality aScopeCard = estimateCardinality(theScopeNodes);
            // Greedy and order dependent: each candidate is tried on top of the removals already
            // kept. For example, with a scope estimate of 100, if removing A gives 80, A stays
            // removed; if then removing B as well gives 120, B is put back.
            aRedundantIter.forEachRemaining((theScopeNode) -> {
                aToRemove.add(theScopeNode);
                Cardinality aReducedCard = estimateCardinality(Iterables.filter(theScopeNodes, (aNode) -> !aToRemove.contains(aNode)));
                // An equal estimate still allows the removal; only a strictly larger one restores
                // the node.
                if (aReducedCard.value() > aScopeCard.value()) {
                    // don't remove the leaf node, because we don't want to increase the cardinality
                    aToRemove.remove(theScopeNode);
                }
            });

            return theScopeNodes.stream().filter((theNode) -> !aToRemove.contains(theNode));
        }

        private Cardinality estimateCardinality(final Iterable<? extends PlanNode> theOperators) {
            return mContext.getReader()
                           .getStatistics()
                           .getCardinality(theOperators, mContext.getReader());
        }
    }
}
