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

import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple branch and bound optimizer
 */
final class BranchAndBoundOptimizer implements JoinOrderOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchAndBoundOptimizer.class);

    /**
     * Maximum number of milliseconds we allow the optimizer to spend on a
     * single join group
     */
    private static final long TIMEOUT_MS =
            SystemUtil.getPropertyAsLong("com.selrobex.drasator.plan.optimizer.join_order.timeout", 1000);

    /**
     * Maximum number of quasi-search nodes that we allow ourselves
     * to explore for each JO group.
     */
    private static final int MAX_SEARCH_SPACE_SIZE =
            SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.optimizer.join_order.space", 10000);

    /**
     * Comparator which we use to compare final JO trees
     */
    private static final Comparator<BranchAndBoundSearchNode> FINAL_JO_COST_COMPARATOR = Comparator.comparingDouble(BranchAndBoundSearchNode::getCost);

    /**
     * Comparator which we use to compare partial JO trees
     */
    private static final Comparator<BranchAndBoundSearchNode> PARTIAL_JO_COST_COMPARATOR =
            Comparator.comparingDouble(n -> n.getJoin().getCost());

    /**
     * Successors are pushed with addFirst in descending cost order, so the cheapest one is polled
     * next, giving a depth-first, cheapest-first search.
     */
    private static final Comparator<BranchAndBoundSearchNode> REVERSED_PARTIAL_JO_COST_COMPARATOR =
            PARTIAL_JO_COST_COMPARATOR.reversed();


    @Override
    public PlanNode optimize(List<PlanNode> theOperators, JoinChoiceStrategy theJoinStrategy,
            OptimizationContext theContext) {
        // An empty group yields an empty node, and a single operator is returned unchanged. Any
        // empty operator makes the whole join empty.
        PlanNode aPreResult = preoptimize(theOperators);
        if (aPreResult != null) {
            //no need to optimize
            return aPreResult;
        }
        return search(theOperators, theContext, theJoinStrategy);
    }


    /**
     * Try to preoptimize the join group
     * @return either null if no optimization was made or the optimized join group
     */
    private PlanNode preoptimize(List<PlanNode> theOperators) {
        if (theOperators.isEmpty()) {
            return PlanNodes.empty();
        }
        if (theOperators.size() == 1) {
            return theOperators.get(0);
        }
        for (PlanNode aOp : theOperators) {
            if (aOp instanceof EmptyNode) {
                return PlanNodes.empty();
            }
        }
        return null;
    }

    private PlanNode search(List<PlanNode> theOperators, OptimizationContext theContext,
            JoinChoiceStrategy theJoinChoiceStrategy) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Branch and bound join order optimization, input:\n{}\nJoin choice strategy: {}",
                    Joiner.on('\n').join(theOperators.stream().map(PlanUtil::toString).iterator()), theJoinChoiceStrategy);
        }
        BranchAndBoundSearchNode aBest = null;

        final int aMaxSearchSpace = MAX_SEARCH_SPACE_SIZE;
        // Built with half the search budget, never below 1: the default budget of 10000 gives
        // 5000.
        final ExploredSearchNodes aExploredNodes = new ExploredSearchNodesImpl(Math.max(1, aMaxSearchSpace / 2));

        final Costs aCoster = theContext.getCosts();

        //compute the maximum variable name in the original plan
        int aMaxVarName = -1;

        long aStartTime = System.currentTimeMillis();

        // The budget is spent once the explored count reaches the limit or more than TIMEOUT_MS
        // has elapsed. It is only tested after a complete tree exists, so this test never ends the
        // search without a result.
        final Predicate<Long> aStopCondition =
                theExploredNodeCount -> (theExploredNodeCount >= aMaxSearchSpace) || (System.currentTimeMillis() - aStartTime) > TIMEOUT_MS;

        // The largest variable index sizes the per-sort-key array in getSuccessors. It stays -1
        // when no operator has variables, which leaves only slot 0.
        for (PlanNode aOp : theOperators) {
            if (!aOp.getAllVars().isEmpty()) {
                aMaxVarName = Math.max(aMaxVarName, Ordering.<Integer>natural().max(aOp.getAllVars()));
            }
        }
        // queue for search nodes which haven't been explored yet
        final Deque<BranchAndBoundSearchNode> aToDo = Queues.newArrayDeque();
        // The root holds all operators unjoined. Each successor joins two of them, so a node with
        // one operator is a complete join tree.
        aToDo.add(new BranchAndBoundSearchNode(theOperators));

        BranchAndBoundSearchNode aNext;
        while ((aNext = aToDo.poll()) != null) {
            if (aBest != null && aBest.getCost() < aNext.getCostLowerBound()) {
                // The best known join tree is already cheaper than the lower bound of this partial
                // join tree, so there is no point in finishing this search branch
                continue;
            }
            if (aNext.getOperators().length == 1) {
                // Reached a final node
                if (aBest == null) {
                    // This happens only the very first time when we found something worthy of a selected
                    // candidate
                    aExploredNodes.enforceSizeLimit(aMaxSearchSpace);
                }
                aBest = updateBest(aNext, aBest, aExploredNodes);
                continue;
            }
            if (aBest != null) {
                // Stop exploring once the budget is exhausted, but only after a first candidate was found
                if (aStopCondition.test(aExploredNodes.size())) {
                    break;
                }
            }
            // Effectively final copy of the current best, so the filter lambda below can read it.
            final BranchAndBoundSearchNode aCurrentBest = aBest;

            // Generate all adjacent and promising nodes
            Stream<BranchAndBoundSearchNode> aSuccessors = getSuccessors(aNext, theJoinChoiceStrategy, aExploredNodes, aCoster,
                    aMaxVarName).stream();
            if (aCurrentBest != null) {
                aSuccessors = aSuccessors.filter(theSuccessor -> {
                    if (!PlanNodes.isKnownCost(theSuccessor.getCostLowerBound())) {
                        LOGGER.warn("Unknown cost for the node {} during join order optimization",
                                PlanUtil.toString(theSuccessor.getJoin()));
                    }
                    // Drop the nodes that can't be better
                    return theSuccessor.getCostLowerBound() < aCurrentBest.getCost();
                });
            }
            // descending order, expensive to very cheap, so the cheapest ends up at the front of the queue
            aSuccessors.sorted(REVERSED_PARTIAL_JO_COST_COMPARATOR).forEach(aToDo::addFirst);
        }

        if (aBest == null) {
            // This is not expected to happen.
            LOGGER.warn("Join order optimizer failed to compute join order for:\n {}", theOperators);
            // optimize passes this null straight to its caller.
            return null;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Final JO node:\n{}, found after {} steps, total search space size: {}",
                    PlanUtil.toString(aBest.getJoin()), aExploredNodes.getMark(), aExploredNodes.size());
        }
        return aBest.getJoin();
    }

    /**
     * Updates the best plan saved so far
     * @return new best node, either theNode (or a copy of it) or theBest
     */
    private BranchAndBoundSearchNode updateBest(BranchAndBoundSearchNode theNode, BranchAndBoundSearchNode theBest,
            ExploredSearchNodes theSearchSpace) {
        BranchAndBoundSearchNode aResult = theBest;
        if (theBest == null) {
            aResult = theNode;
            theSearchSpace.markSize();
        } else if (FINAL_JO_COST_COMPARATOR.compare(theNode, theBest) < 0) {
            aResult = new BranchAndBoundSearchNode(theNode);
            theSearchSpace.markSize();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("New best candidate:\n{}", PlanUtil.toString(theNode.getJoin()));
                LOGGER.debug("Found after exploring {} search nodes", theSearchSpace.size());
            }
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("New candidate:\n{}", PlanUtil.toString(theNode.getJoin()));
            }
        }
        return aResult;
    }

    /**
     * For every unordered pair of operators, keeps the cheapest costed join per sort key. Loop
     * joins (join key -1), and unsorted joins costlier than a sorted one, are set aside as bad and
     * returned only when no good join exists.
     */
    private List<BranchAndBoundSearchNode> getSuccessors(BranchAndBoundSearchNode theNode,
            JoinChoiceStrategy theJoinChoiceStrategy, ExploredSearchNodes theExploredNodes, Costs theCoster,
            int theMaxVarIndex) {

        PlanNode[] aOperators = theNode.getOperators();
        List<BranchAndBoundSearchNode> aGoodJoins = Lists.newArrayListWithExpectedSize(aOperators.length);
        List<BranchAndBoundSearchNode> aBadJoins = Lists.newArrayListWithExpectedSize(aOperators.length);
        boolean aOnlyLoopJoinsAreBad = true;
        // slot 0 holds the best join which isn't simply sorted, slot k + 1 the best join sorted on variable k
        BranchAndBoundSearchNode[] aSuccessorsByJoinSortKey = new BranchAndBoundSearchNode[theMaxVarIndex + 1 + 1];
        for (int i = 0; i < aOperators.length - 1; ++i) {
            for (int j = i + 1; j < aOperators.length; ++j) {

                final PlanNode aLeft = aOperators[i];
                final PlanNode aRight = aOperators[j];

                List<JoinChoiceStrategy.JoinChoice> aJoins = theJoinChoiceStrategy.getPossibleJoins(aLeft, aRight);

                double aCostOfBestSortedJoin = Double.POSITIVE_INFINITY;
                Cardinality aCardinality = Cardinality.UNKNOWN;

                for (JoinChoiceStrategy.JoinChoice aJoinOption : aJoins) {
                    PlanNode aJoin = aJoinOption.getJoin();
                    // A swapped choice puts operator j on the left, and the successor is built
                    // with that order.
                    int aLeftIndex = aJoinOption.isSwapped() ? j : i;
                    int aRightIndex = aJoinOption.isSwapped() ? i : j;
                    // All choices for one pair join the same two inputs, so the cardinality from
                    // the first costed choice is reused for the rest.
                    if (aCardinality.isKnown()) {
                        aJoin.setCardinality(aCardinality);
                    }
                    // no join key, i.e. a loop join
                    if (aJoinOption.getJoinKey() == -1) {
                        // Loop joins are collected only until the first unsorted join costlier
                        // than a sorted one is found. After that none are kept for this node.
                        if (aOnlyLoopJoinsAreBad) {
                            BranchAndBoundSearchNode aBadSuccessor = new BranchAndBoundSearchNode(theNode, aLeftIndex, aRightIndex, aJoin);
                            aBadJoins.add(aBadSuccessor);
                        }
                        continue;
                    }
                    int aSortKey = aJoin.getSortType().getSingleSortKey();
                    // With variables up to index 4 the array has 6 slots; a join sorted only on
                    // variable 2 goes to slot 3.
                    int aPos = !aJoin.getSortType().isSimpleSorted() ? 0 : aSortKey + 1;
                    BranchAndBoundSearchNode aSuccessor = new BranchAndBoundSearchNode(theNode, aLeftIndex, aRightIndex, aJoin);
                    if (theExploredNodes.add(aSuccessor) == aSuccessor) {
                        continue;
                    }
                    // Now, compute the cost
                    aJoin.setCost(theCoster.costOf(aJoin).getCost());
                    aSuccessor.updateCosts();


                    aCardinality = aJoin.getCardinality();
                    // Joins which aren't simply sorted and cost more than the best sorted join are treated as bad
                    if (aJoin.getSortType().isSimpleSorted()) {
                        // The threshold drops only as sorted choices arrive. Unsorted choices seen
                        // earlier for this pair are never compared against a later, cheaper sorted
                        // one.
                        aCostOfBestSortedJoin = Math.min(aJoin.getCost(), aCostOfBestSortedJoin);
                    } else if (aJoin.getCost() > aCostOfBestSortedJoin) {
                        if (aOnlyLoopJoinsAreBad) {
                            // Drop the loop joins collected so far
                            aBadJoins.clear();
                            aOnlyLoopJoinsAreBad = false;
                        }
                        aBadJoins.add(aSuccessor);
                        continue;
                    }
                    BranchAndBoundSearchNode aPrevious = aSuccessorsByJoinSortKey[aPos];
                    // Ties keep the earlier successor, and a NaN cost never replaces one.
                    if (aPrevious != null && !(aJoin.getCost() < aPrevious.getJoin().getCost())) {
                        continue;
                    }
                    aSuccessorsByJoinSortKey[aPos] = aSuccessor;
                }
                // Slots are flushed and reset after each pair, so each pair contributes at most
                // one join per sort key.
                for (int k = 0; k < aSuccessorsByJoinSortKey.length; ++k) {
                    BranchAndBoundSearchNode aSuccessor = aSuccessorsByJoinSortKey[k];
                    if (aSuccessor != null) {
                        aGoodJoins.add(aSuccessor);
                        aSuccessorsByJoinSortKey[k] = null;
                    }
                }
            }
        }
        // Fallback when every choice was bad. Loop joins weren't costed earlier, so they are
        // costed here only if their cost is still unknown.
        if (aGoodJoins.isEmpty()) {
            for (BranchAndBoundSearchNode aBadJoinNode : aBadJoins) {
                if (theExploredNodes.add(aBadJoinNode) == aBadJoinNode) {
                    continue;
                }
                PlanNode aJoin = aBadJoinNode.getJoin();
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
        // May be empty; the node then gets no successors and its branch ends.
        return aGoodJoins;
    }

}
