/*
 * Lists candidate physical joins for joining two plan inputs under an outer type and constraint.
 * For each join key from OptimizerUtil.getJoinKeys it can offer a merge join on inputs marked
 * sorted by that key, then hash, sort-merge, direct-hash or bind joins through
 * addPossibleHashOrMergeJoins, also built from the unsorted variants that
 * OptimizerUtil.getUnsorted may supply. For non-outer joins the same helper runs again with the
 * inputs swapped, and service joins are added where either input is a suitable service node. When
 * no choice was collected, nested-loop joins with no join key are returned instead. isEnabled
 * returns true for every type here, so each branch it guards is taken.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableBoolean;

class MainJoinChoiceStrategy implements JoinChoiceStrategy {

    @Override
    public List<JoinChoice> getPossibleJoins(PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        final List<JoinChoice> aJoins = Lists.newArrayListWithExpectedSize(8);

        // True when either input has an unsorted variant; it decides whether the search continues
        // past a merge join.
        final boolean aUnsortedOptions = OptimizerUtil.getUnsorted(theLeft) != null || OptimizerUtil.getUnsorted(theRight) != null;

        for (int aJoinKey : OptimizerUtil.getJoinKeys(theLeft, theRight, false)) {
            // add all merge joins for join key
            {
                // Whether the key is a context variable of either input; used only in the check
                // that may stop after the merge join.
                final boolean aLeftJoinCxt = theLeft.getContextVars().contains(aJoinKey);
                final boolean aRightJoinCxt = theRight.getContextVars().contains(aJoinKey);

                if (isEnabled(JoinType.Merge) && OptimizerUtil.canMergeJoin(aJoinKey, theLeft, theRight)) {
                    // Both inputs are marked as sorted on the join key before the merge join is
                    // built over them.
                    final PlanNode aLeft = PlanUtil.setSortKey(theLeft, aJoinKey);
                    final PlanNode aRight = PlanUtil.setSortKey(theRight, aJoinKey);
                    aJoins.add(JoinChoice.of(PlanNodes.join().joinKey(aJoinKey).merge().outer(theOuterType).constraint(theConstraint).left(aLeft).right(aRight).build()));
                    // Without unsorted inputs or context join keys, the merge join is the only option for this key
                    if (!aUnsortedOptions && !aLeftJoinCxt && !aRightJoinCxt) {
                        continue;
                    }
                }
            }

            // Add all hash and merge joins for given join key
            addPossibleHashOrMergeJoins(aJoinKey, theLeft, theRight, theOuterType, theConstraint, theJoin->{
                // Null joins handed over by the helper are skipped.
                if (theJoin != null) {
                    aJoins.add(JoinChoice.of(theJoin));
                }
            });

            // Swapping is only done for non-outer joins, since an outer join's sides are not
            // interchangeable.
            if (theOuterType == OuterType.None) {
                // Add swapped non-outer hash or merge joins
                addPossibleHashOrMergeJoins(aJoinKey, theRight, theLeft, OuterType.None, theConstraint, theJoin->{
                    if (theJoin != null) {
                        // Built with the right input as left, and recorded as swapped.
                        aJoins.add(JoinChoice.swapped(theJoin));
                    }
                });

                // Add service joins if available
                addPossibleServiceJoins(aJoinKey, theLeft, theRight, aJoins::add);
            }
        }

        // fallback for nested loop joins
        if (aJoins.isEmpty()) {
            // Reached when getJoinKeys gives no key or no key yielded a choice; -1 is passed as
            // the join key.
            aJoins.add(JoinChoice.of(createJoin(JoinType.NestedLoop, -1, theLeft, theRight, theOuterType, theConstraint)));
            if (theOuterType == OuterType.None) {
                aJoins.add(JoinChoice.swapped(createJoin(JoinType.NestedLoop, -1, theRight, theLeft, theOuterType, theConstraint)));
            }
        }

        return aJoins;
    }

    /**
     * Feeds theCreateChoice in a fixed order: hash joins, right-sort-and-merge,
     * left-sort-and-merge, then direct hash or else bind; any of these may pass null, which
     * callers skip.
     */
    private void addPossibleHashOrMergeJoins(int theJoinKey,
                                             PlanNode theLeft,
                                             PlanNode theRight,
                                             OuterType theOuterType,
                                             Expression theConstraint,
                                             Consumer<JoinPlanNode> theCreateChoice) {
        // which join types are enabled
        final boolean aHashJoinsEnabled = isEnabled(JoinType.Hash);

        final boolean aBindJoinsEnabled = isEnabled(JoinType.Bind);

        final boolean aDirectHashJoinsEnabled = isEnabled(JoinType.DirectHash);

        final boolean aSortMergeJoinsEnabled = isEnabled(JoinType.SortMerge);

        // Add hash joins, also with unsorted inputs
        if (aHashJoinsEnabled) {
            theCreateChoice.accept(createHashJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint));
        }

        final PlanNode aLeftUnsorted = OptimizerUtil.getUnsorted(theLeft);
        final PlanNode aRightUnsorted = OptimizerUtil.getUnsorted(theRight);
        // With both unsorted variants present this adds unsorted-left with right and unsorted-left
        // with unsorted-right; left with unsorted-right is added only when the left input has no
        // unsorted variant.
        if (aLeftUnsorted != null && aHashJoinsEnabled) {
            theCreateChoice.accept(createHashJoin(theJoinKey, aLeftUnsorted, theRight, theOuterType, theConstraint));
            if (aRightUnsorted != null) {
                theCreateChoice.accept(createHashJoin(theJoinKey, aLeftUnsorted, aRightUnsorted, theOuterType, theConstraint));
            }
        } else if (aRightUnsorted != null && aHashJoinsEnabled) {
            theCreateChoice.accept(createHashJoin(theJoinKey, theLeft, aRightUnsorted, theOuterType, theConstraint));
        }

        if (aSortMergeJoinsEnabled) {
            // If left side is sorted, it is possible to sort right side and merge
            if (theLeft.getSortType().isCompatible(theJoinKey)) {
                theCreateChoice.accept(createRightSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint));
                if (aRightUnsorted != null) {
                    theCreateChoice.accept(createRightSortAndMerge(theJoinKey, theLeft, aRightUnsorted, theOuterType, theConstraint));
                }
            }
        }

        if (aSortMergeJoinsEnabled) {
            // If right side is sorted, it is possible to sort left side and then merge
            if (theRight.getSortType().isCompatible(theJoinKey)) {
                theCreateChoice.accept(createLeftSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint));
                if (aLeftUnsorted != null) {
                    theCreateChoice.accept(createLeftSortAndMerge(theJoinKey, aLeftUnsorted, theRight, theOuterType, theConstraint));
                }
            }
        }

        final int aDirectHashJoinKey;
        // The direct-hash key is computed only when that join type is enabled, and a negative
        // value means none was found; the right side is then marked sorted on that key while the
        // join itself uses theJoinKey.
        if (aDirectHashJoinsEnabled && (aDirectHashJoinKey = OptimizerUtil.getJoinKeyForDirectHashJoin(theLeft, theRight)) >= 0) {
            final PlanNode aSortedRight = PlanUtil.setSortKey(theRight, aDirectHashJoinKey);
            theCreateChoice.accept(createDirectHashJoin(theJoinKey, theLeft, aSortedRight, theOuterType, theConstraint));
            if (aLeftUnsorted != null) {
                theCreateChoice.accept(createDirectHashJoin(theJoinKey, aLeftUnsorted, aSortedRight, theOuterType, theConstraint));
            }
        } else if (aBindJoinsEnabled && !containsServices(theRight)) {
            theCreateChoice.accept(createBindJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint));
        }
    }

    private boolean containsServices(PlanNode theNode) {
        final MutableBoolean aResult = new MutableBoolean(false);
        // The visitor cancels at the first service node, so the walk stops early and the flag is
        // set.
        theNode.accept(new CancellablePlanNodeVisitor() {
            @Override
            public void visit(ServicePlanNode theNode) {
                cancel();
                aResult.setTrue();
            }
        });
        return aResult.isTrue();
    }

    private void addPossibleServiceJoins(int theJoinKey, PlanNode theLeft, PlanNode theRight, Consumer<JoinChoice> add) {
        // Checks both orders: with the service on the left and the right input as argument the
        // choice is marked swapped; with the service on the right it is not.
        BiConsumer<Pair<PlanNode,PlanNode>, Boolean> checkServiceAndAddJoin =
            (nodes, swapped) -> {
                if (nodes.first.getType() == PlanNodeType.Service) {
                    ServicePlanNode svc = (ServicePlanNode) nodes.first;
                    ServiceQuery q = svc.getQuery();
                    // Both conditions must hold before the join argument is checked against the
                    // service's required unbound outputs.
                    if (q.supportsJoinArgument() && q.isBodySparqlQuery()) {
                        // Not offered when the join argument assures any output the service requires to be
                        // unbound.
                        boolean canJoin = Sets.intersection(q.getRequiredUnboundOutputs(), nodes.second.getAssuredVars()).isEmpty();
                        if (canJoin) {
                            add.accept(new JoinChoice(PlanNodes.serviceJoin()
                                                          .serviceNode(svc)
                                                          .arg(nodes.second)
                                                          .build(), swapped, theJoinKey));
                        }
                    }
                }
            };
        checkServiceAndAddJoin.accept(Pair.create(theLeft, theRight), true);
        checkServiceAndAddJoin.accept(Pair.create(theRight, theLeft), false);
    }

    private JoinPlanNode createBindJoin(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        return createJoin(JoinType.Bind, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
    }

    private JoinPlanNode createDirectHashJoin(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        return createJoin(JoinType.DirectHash, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
    }

    JoinPlanNode createLeftSortAndMerge(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        // The left input is wrapped in a sort node on the key, while the right input is only
        // marked as sorted on it.
        return createJoin(JoinType.Merge, theJoinKey, PlanNodes.sort().sort(theJoinKey).arg(theLeft).build(), PlanUtil.setSortKey(theRight, theJoinKey), theOuterType, theConstraint);
    }

    JoinPlanNode createRightSortAndMerge(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        // The reverse of createLeftSortAndMerge: the right input gets the sort node and the left
        // is marked sorted.
        return createJoin(JoinType.Merge, theJoinKey, PlanUtil.setSortKey(theLeft, theJoinKey), PlanNodes.sort().sort(theJoinKey).arg(theRight).build(), theOuterType, theConstraint);
    }

    JoinPlanNode createHashJoin(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        return createJoin(JoinType.Hash, theJoinKey, theLeft, theRight, theOuterType, theConstraint);
    }

    boolean isEnabled(JoinType theType) {
        // joins are enabled by default
        return true;
    }

    @Override
    public String toString() {
        return "Main join choice strategy";
    }
}
