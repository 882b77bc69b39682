/*
 * Chooses a join order for a list of plan operators by a depth-first branch-and-bound search.
 * optimize first tries preoptimize for trivial inputs; otherwise search repeatedly takes a search
 * node, expands it through getSuccessors into successors that each join one pair of its operators,
 * and hands nodes left with a single operator to updateBest. Successors whose cost lower bound is
 * not below the best complete plan are dropped, and one explored-node set is shared by every
 * expansion of a search so the same join is not costed twice. The budget limits on explored nodes
 * and elapsed time end the search only after a complete plan exists.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Queues;
import com.google.common.primitives.Doubles;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Simple branch and bound optimizer.  Uses operator pair cardinalities to select better orders.
 * </p>
 *
 */
final class BranchAndBoundOptimizer implements JoinOrderOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchAndBoundOptimizer.class);

    /**
     * Wall-clock budget in milliseconds, read once from a system property with a default of 1000,
     * and checked only after a first complete plan has been found.
     */
    private static final long TIMEOUT_MS =
            SystemUtil.getPropertyAsLong("com.selrobex.drasator.plan.optimizer.join_order.timeout", 1000L);
    /**
     * Base cap on explored search nodes, default 10000; search raises it to the square of the
     * operator count when that is larger, e.g. 150 operators give 22500.
     */
    private static final int MAX_SEARCH_SPACE_SIZE =
            SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.optimizer.join_order.space", 10000);

    /**
     * Orders search nodes by the cost of their join, cheapest first; updateBest uses it to decide
     * whether a finished plan beats the current best.
     */
    private static final Comparator<BranchAndBoundSearchNode> SEARCH_NODE_COMPARATOR =
            (theNode1, theNode2) -> Doubles.compare(theNode1.getJoin().getCost(), theNode2.getJoin().getCost());

    /**
     * Descending cost, so pushing the sorted successors one by one with addFirst leaves the
     * cheapest at the head of the deque.
     */
    private static final Comparator<BranchAndBoundSearchNode> REVERSE_SEARCH_NODE_COMPARATOR =
            (theNode1, theNode2) -> -1 * SEARCH_NODE_COMPARATOR.compare(theNode1, theNode2);

    /**
     * Returns the trivial result from preoptimize when there is one, otherwise the searched join
     * tree, which is null if the search ends without any complete plan.
     */
    @Override
    public PlanNode optimize(final List<PlanNode> theOperators,
                             final JoinChoiceStrategy theJoinStrategy,
                             final OptimizationContext theContext) {
        PlanNode aPreResult = preoptimize(theOperators);
        if (aPreResult != null) {
            return aPreResult;
        }
        return search(theOperators, theContext, theJoinStrategy);
    }

    /**
     * Performs some optimizations that do not require a search for an optimal plan
     */
    PlanNode preoptimize(final List<PlanNode> theOperators) {
        if (theOperators.isEmpty()) {
            return PlanNodes.empty();
        } else if (theOperators.size() == 1) {
            return theOperators.get(0); // one node -- nothing to optimize
        }
        // early return if there is an empty cardinality
        for (PlanNode aOp : theOperators) {
            // One empty operator makes the whole join empty whatever the order, so no search is
            // needed.
            if (aOp instanceof EmptyNode) {
                return PlanNodes.empty();
            }
        }

        // Null tells optimize that a real search is needed: at least two operators, none of them
        // empty.
        return null;
    }

    private PlanNode search(final List<PlanNode> theOperators,
    						final OptimizationContext theContext,
                            final JoinChoiceStrategy theJoinChoiceStrategy) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Branch and bound join order optimization, input:\n{}\nJoin choice strategy: {}",
                         Joiner.on('\n').join(theOperators.stream().map(PlanUtil::toString).iterator()),
                         theJoinChoiceStrategy);
        }

        BranchAndBoundSearchNode aBest = null;
        // Example: with the default 10000 and 5 operators, 25 is smaller, so the cap stays 10000.
        final int aMaxSearchSpace = (int)Math.max(MAX_SEARCH_SPACE_SIZE, Math.pow(theOperators.size(), 2));
        final ExploredSearchNodes aExploredNodes = new ExploredSearchNodesImpl(Math.max(1, aMaxSearchSpace / 2));
        Costs aCoster = theContext.getCosts();

        // Highest variable index over all operators, or -1 if none has variables; getSuccessors
        // sizes its per-sort-key slots from it.
        int aMaxVarName = -1;
        final long aStartTime = System.currentTimeMillis();
        // Either the node cap or the timeout ends the search, but the loop consults this only once
        // aBest is set.
        Predicate<Long> aStopCondition =
            theExploredNodeCount -> theExploredNodeCount >= aMaxSearchSpace ||
                                    System.currentTimeMillis() - aStartTime > TIMEOUT_MS;
        for (PlanNode aOp : theOperators) {
            if (!aOp.getAllVars().isEmpty()) {
                aMaxVarName = Math.max(aMaxVarName, Ordering.natural().max(aOp.getAllVars()));
            }
        }
        final Deque<BranchAndBoundSearchNode> aToDo = Queues.newArrayDeque();
        // The root holds all input operators; the loop treats a node whose operator array has one
        // entry as a finished join tree.
        aToDo.add(new BranchAndBoundSearchNode(theOperators));

        for (;;) {
            // poll takes from the head and successors are pushed at the head, so the search is
            // depth-first and follows the cheapest successor first.
            BranchAndBoundSearchNode aNext = aToDo.poll();
            if (aNext == null) {
                break;
            }
            if (aNext.getOperators().length == 1) {
                if (aBest == null) {
                    // ensure the exploration of any search tree ends by
                    // giving at least one node the chance to reach
                    // a leaf
                    aExploredNodes.enforceSizeLimit(aMaxSearchSpace);
                }
                aBest = updateBest(aNext, aBest);
            } else if (aBest != null && aStopCondition.test(aExploredNodes.size())) {
                // Because the limits apply only after a complete plan exists, running out of
                // budget never by itself makes the search return null.
                break;
            } else {
                // Effectively final copy of aBest, needed by the filter lambda below.
                final BranchAndBoundSearchNode aCurrentBest = aBest;
                Stream<BranchAndBoundSearchNode> aSuccessorsStream =
                        getSuccessors(aNext, theJoinChoiceStrategy, aExploredNodes, aCoster, aMaxVarName).stream();
                if (aCurrentBest != null) {
                    aSuccessorsStream = aSuccessorsStream.filter(theSuccessor -> {
                        // Unknown costs are only logged; the comparison below still decides
                        // whether the successor survives.
                        if (!PlanNodes.isKnownCost(theSuccessor.getCostLowerBound())) {
                            LOGGER.warn("Unknown cost for the node {} during join order optimization",
                                        theSuccessor.getJoin());
                        }
                        // Prune: a successor stays only if its lower bound is strictly below the
                        // best complete cost, e.g. with best 100 a bound of 100 is dropped.
                        return theSuccessor.getCostLowerBound() < aCurrentBest.getCost();
                    });
                }
                aSuccessorsStream.sorted(REVERSE_SEARCH_NODE_COMPARATOR).forEach(aToDo::addFirst);
            }
        }
        // Reached only when the deque emptied without ever holding a single-operator node.
        if (aBest == null) {
            LOGGER.warn("Join order optimizer failed to compute join order for:\n {}", theOperators);
            return null;
        }
        LOGGER.debug("Final JO node:\n{}", aBest.getJoin());
        return aBest.getJoin();
    }

    private BranchAndBoundSearchNode updateBest(final BranchAndBoundSearchNode theNode,
                                                final BranchAndBoundSearchNode theBest) {
        // The first complete node is kept as is; a later one replaces it only when strictly
        // cheaper, stored as a copy made through the node constructor, so ties keep the earlier
        // plan.
        BranchAndBoundSearchNode aResult;
        if (theBest == null) {
            aResult = theNode;
        } else {
            if (SEARCH_NODE_COMPARATOR.compare(theNode, theBest) < 0) {
                aResult = new BranchAndBoundSearchNode(theNode);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("New best candidate:\n{}", PlanUtil.toString(theNode.getJoin()));
                }
            } else {
                aResult = theBest;
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("New candidate:\n{}", PlanUtil.toString(theNode.getJoin()));
                }
            }
        }
        return aResult;
    }

    /**
     * Computes the cost of each possible join and returns the cheapest join for each sort key,
     * falling back to the 'bad' joins only when there is no 'good' one.
     */
    private List<BranchAndBoundSearchNode> getSuccessors(final BranchAndBoundSearchNode theNode,
                                                         final JoinChoiceStrategy theJoinChoiceStrategy,
                                                         final ExploredSearchNodes theExploredNodes,
                                                         Costs theCoster,
                                                         int theMaxVarIndex) {
        final PlanNode[] aOperators = theNode.getOperators();
        final List<BranchAndBoundSearchNode> aGoodJoins = Lists.newArrayListWithExpectedSize(aOperators.length);
        final List<BranchAndBoundSearchNode> aBadJoins = Lists.newArrayListWithExpectedSize(aOperators.length);
        // True while the bad list holds only uncosted loop joins; once a costed unsorted join is
        // rejected the list is cleared, this turns false, and loop joins stop being collected.
        boolean aOnlyLoopJoinsAreBad = true;

        // Slot 0 takes joins that are not simply sorted and slot 1 + k joins sorted on variable k;
        // e.g. a highest variable of 3 gives 5 slots and sort key 2 uses slot 3.
        final BranchAndBoundSearchNode[] aSuccessorsByJoinSortKey = new BranchAndBoundSearchNode[1 + theMaxVarIndex + 1];
        for (int i = 0; i < aOperators.length - 1; ++i) {
            for (int j = i + 1; j < aOperators.length; ++j) {
                final PlanNode aLeft = aOperators[i];
                final PlanNode aRight = aOperators[j];

                List<JoinChoiceStrategy.JoinChoice> aJoins = theJoinChoiceStrategy.getPossibleJoins(aLeft, aRight);
                // Both reset for each pair: the cheapest sorted join seen so far, and a
                // cardinality that later options of the same pair reuse.
                double aCostOfBestSortedJoin = Double.POSITIVE_INFINITY;
                Cardinality aCardinality = Cardinality.UNKNOWN;
                for (JoinChoiceStrategy.JoinChoice aJoinOption : aJoins) {
                    final PlanNode aJoin = aJoinOption.getJoin();
                    final int aLeftIndex = aJoinOption.isSwapped() ? j : i;
                    final int aRightIndex = aJoinOption.isSwapped() ? i : j;

                    // After one option of this pair has been costed, its cardinality is given to
                    // each following option before that one is costed.
                    if (aCardinality.isKnown()) {
                        aJoin.setCardinality(aCardinality);
                    }

                    // a join key of -1 marks a loop join
                    if (aJoinOption.getJoinKey() == -1) {
                        // Loop joins are not costed here; they are only kept as a fallback for
                        // when no pair yields a good join.
                        if (aOnlyLoopJoinsAreBad) {
                            final BranchAndBoundSearchNode aBadSuccessor = new BranchAndBoundSearchNode(theNode, aLeftIndex, aRightIndex, aJoin);
                            aBadJoins.add(aBadSuccessor);
                        }
                        continue;
                    }

                    int aSortKey = aJoin.getSortType().getSingleSortKey();
                    final int aPos = !aJoin.getSortType().isSimpleSorted()
                            ? 0 // doesn't really matter what position is used in the case when we store a loop join, but we need to index into some array
                            : 1 + aSortKey;
                    final BranchAndBoundSearchNode aSuccessor = new BranchAndBoundSearchNode(theNode, aLeftIndex, aRightIndex, aJoin);
                    if (theExploredNodes.add(aSuccessor) == aSuccessor) {
                        // this join was already explored, move on
                        continue;
                    }
                    aJoin.setCost(theCoster.costOf(aJoin).getCost());
                    // updateCosts runs after setCost so the successor reflects this join's new
                    // cost.
                    aSuccessor.updateCosts();
                    aCardinality = aJoin.getCardinality();
                    boolean aIsAcceptable;
                    if (aJoin.getSortType().isSimpleSorted()) {
                        aIsAcceptable = true;
                        // keep the lowest cost for each type of merge join
                        aCostOfBestSortedJoin = Math.min(aJoin.getCost(), aCostOfBestSortedJoin);
                    } else {
                        // An unsorted join is compared only with sorted joins seen earlier for
                        // this pair; with none seen the bound is infinity, so it is accepted.
                        aIsAcceptable = aJoin.getCost() <= aCostOfBestSortedJoin;
                    }
                    if (aIsAcceptable) {
                        final BranchAndBoundSearchNode aPrevious = aSuccessorsByJoinSortKey[aPos];
                        if (aPrevious == null || aJoin.getCost() < aPrevious.getJoin().getCost()) {
                            // for each distinct sorting metric, only keep the cheapest join
                            aSuccessorsByJoinSortKey[aPos] = aSuccessor;
                        }
                    } else {
                        // loop join is more costly than a sorted join
                        // don't consider it, unless there is no other possibility,
                        // after all other joins are considered
                        if (aOnlyLoopJoinsAreBad) {
                            aBadJoins.clear();
                            aOnlyLoopJoinsAreBad = false;
                        }
                        aBadJoins.add(aSuccessor);
                    }
                }
                // Moves the cheapest join of each slot into the good list and clears the slots for
                // the next pair, so each pair adds at most one join per slot.
                for (int k = 0; k < aSuccessorsByJoinSortKey.length; ++k) {
                    BranchAndBoundSearchNode aSuccessor = aSuccessorsByJoinSortKey[k];
                    if (aSuccessor != null) {
                        aGoodJoins.add(aSuccessor);
                        aSuccessorsByJoinSortKey[k] = null;
                    }
                }
            }
        }
        // Fallback when no pair gave a good join: the bad list holds either loop joins or rejected
        // unsorted joins, which are checked against the explored set and costed if their cost is
        // still unknown.
        if (aGoodJoins.isEmpty()) {
            for (final BranchAndBoundSearchNode aBadJoinNode : aBadJoins) {
                if (theExploredNodes.add(aBadJoinNode) == aBadJoinNode) {
                    // this join has already been explored
                    continue;
                }
                final PlanNode aJoin = aBadJoinNode.getJoin();
                if (!PlanNodes.isKnownCost(aJoin.getCost())) {
                    aJoin.setCost(theCoster.costOf(aJoin).getCost());
                    aBadJoinNode.updateCosts();
                }
                aGoodJoins.add(aBadJoinNode);
            }
            if (LOGGER.isDebugEnabled() && !aGoodJoins.isEmpty()) {
                LOGGER.debug("Failed to find a non-loop join for operators {}", Arrays.toString(aOperators));
                LOGGER.debug("Exploring {} loop joins", aGoodJoins.size());
            }
        }
        return aGoodJoins;
    }
}
