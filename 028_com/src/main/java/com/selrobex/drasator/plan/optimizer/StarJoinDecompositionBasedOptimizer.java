/*
 * Join order optimizer that, when given more than two operators, finds subject-star groups among
 * the scans and pre-joins each eligible star before the base optimizer runs. optimize reads the
 * decomposition hint into mDecompositionStrategy, separates scans from other operators, and asks
 * RDFQueryGraph for the stars. createStarJoins turns each star either into its separate scans or
 * into one subplan from optimizeStarJoin. The other operators plus those results then go to
 * mBaseOptimizer. createStarJoins reads mDecompositionStrategy, so it relies on optimize having
 * set that field earlier in the same call.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.RDFQueryGraph;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optimizer that searches for star subgraphs of the query, and optimizes join order according to subject-subject
 * merge joins
 *
 */
final class StarJoinDecompositionBasedOptimizer implements JoinOrderOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StarJoinDecompositionBasedOptimizer.class);

    /*
     * Cardinality upper bound for a star subgraph for which decomposition is done.
     */
    static final int STAR_PATTERN_CARDINALITY_UPPER_BOUND = 1000000;

    private final JoinOrderOptimizer mBaseOptimizer;

    /**
     * optimize writes this field and createStarJoins reads it. It keeps its last value until
     * optimize next runs with more than two operators.
     */
    private CoreHints.QueryDecomposition.Strategy mDecompositionStrategy = CoreHints.QueryDecomposition.Strategy.DEFAULT;

    StarJoinDecompositionBasedOptimizer() {
        this(new SizeBasedJoinOrderOptimizer(new BranchAndBoundOptimizer()));
    }

    StarJoinDecompositionBasedOptimizer(JoinOrderOptimizer theBaseOptimizer) {
        mBaseOptimizer = theBaseOptimizer;
    }

    /**
     * For each star subgraph in theStars generate a list of ScanNodes constituting the join by
     * subject. If star subgraph cardinality is higher than the limit, do not do star optimization
     */
    private List<PlanNode> createStarJoins(List<ScanNode[]> theStars,
                                           JoinChoiceStrategy theJoinChoiceStrategy,
                                           OptimizationContext theContext,
                                           double theMaxPermittedStarJoinCardinality) throws IndexException {

        List<PlanNode> aJoins = Lists.newArrayListWithExpectedSize(theStars.size());

        for (ScanNode[] aStar : theStars) {
            // A one-scan star has nothing to join and is passed through as it is.
            if (aStar.length == 1) {
                aJoins.add(aStar[0]);
            } else {
                List<ScanNode> aStarJoin = Arrays.asList(aStar);

                // Only the first scan's subject is tested. A constant subject leaves the star's
                // scans as separate operators.
                if (aStar[0].getSubject().isConstant()) {
                    // constant subject: keep the scans as they are
                    aJoins.addAll(aStarJoin);
                } else {
                    IndexReader aReader = theContext.getReader();
                    // Estimates the cardinality of the whole star joined together from the
                    // reader's statistics.
                    Cardinality aStarCardinality = aReader.getStatistics().getCardinality(aStarJoin, aReader);

                    // too large stars are only decomposed with the aggressive strategy
                    if (aStarCardinality.value() > theMaxPermittedStarJoinCardinality && mDecompositionStrategy != CoreHints.QueryDecomposition.Strategy.AGGRESSIVE) {
                        aJoins.addAll(aStarJoin);
                    } else {
                        // A star within the limit, or any star under the AGGRESSIVE strategy,
                        // becomes one optimized subplan.
                        PlanNode aOptimized = optimizeStarJoin(aStarJoin,
                                theJoinChoiceStrategy,
                                theContext);
                        aJoins.add(aOptimized);
                    }
                }
            }
        }

        return aJoins;
    }

    /**
     * Splits the operators into scans, recognised by node type Scan and cast to ScanNode, and all
     * other operators, keeping input order in each list.
     */
    private Pair<List<ScanNode>, List<PlanNode>> separateOutScans(Collection<PlanNode> theOperators) {
        List<ScanNode> aScans = Lists.newArrayListWithExpectedSize(theOperators.size());
        List<PlanNode> aOthers = Lists.newArrayListWithExpectedSize(2);

        for (PlanNode aNode : theOperators) {
            if (aNode.getType().equals(PlanNodeType.Scan)) {
                aScans.add((ScanNode) aNode);
            } else {
                aOthers.add(aNode);
            }
        }

        return Pair.create(aScans, aOthers);
    }

    @Override
    public PlanNode optimize(List<PlanNode> theOperators,
                             JoinChoiceStrategy theJoinChoiceStrategy,
                             OptimizationContext theContext) {
        // With two or fewer operators, the base optimizer runs directly, without reading the hint
        // or building the query graph.
        if (theOperators.size() <= 2) {
            return mBaseOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
        } else {
            mDecompositionStrategy = Hints.getHintValue(theContext.getHints(), CoreHints.QUERY_DECOMPOSITION, CoreHints.QueryDecomposition.Strategy.DEFAULT);

            if (mDecompositionStrategy == CoreHints.QueryDecomposition.Strategy.OFF) {
                return mBaseOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
            }

            Pair<List<ScanNode>, List<PlanNode>> aPartition = separateOutScans(theOperators);

            RDFQueryGraph aQueryGraph = new RDFQueryGraph(aPartition.first);
            List<ScanNode[]> aStars = aQueryGraph.getSubjectStarSubgraphs();

            try {
                Cardinality aScopeCardinality = new AlgebraicCardinalityEstimator().algebraicEstimation(theOperators, theContext.getCosts());
                // The limit is the smaller of the fixed bound and 1.5 times the estimated
                // cardinality of all operators. An estimate of 200,000 gives 300,000, while
                // 2,000,000 gives 3,000,000, which is capped to 1,000,000.
                double aMaxPermittedStarJoinCardinality = Math.min(STAR_PATTERN_CARDINALITY_UPPER_BOUND, 1.5 * aScopeCardinality.value());

                List<PlanNode> aStarJoins = createStarJoins(aStars, theJoinChoiceStrategy, theContext, aMaxPermittedStarJoinCardinality);

                // The list of other operators from separateOutScans is extended in place with the
                // star results and becomes the base optimizer's input.
                List<PlanNode> aJoined = aPartition.second;
                aJoined.addAll(aStarJoins);


                return mBaseOptimizer.optimize(aJoined, theJoinChoiceStrategy, theContext);
            } catch (IndexException e) {
                // If the statistics fail, the original operators go to the base optimizer without
                // decomposition.
                LOGGER.error("Something wrong with selectivity statistics, resorting to the base optimization", e);
                return mBaseOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
            }
        }
    }

    /**
     * Optimize a star join as a whole. In case it is possible to create a Nary join, it is created
     */
    private PlanNode optimizeStarJoin(List<ScanNode> theOperators, JoinChoiceStrategy theJoinChoiceStrategy, OptimizationContext theContext) {
        // A key of -1 means the scans can't all be merge-joined on the subject, so the base
        // optimizer orders this star on its own.
        int aJoinKey = getMergeJoinKey(theOperators);
        if (aJoinKey == -1) {
            return mBaseOptimizer.optimize(Lists.newArrayList(theOperators), theJoinChoiceStrategy, theContext);
        } else {
            PlanNode aResultingJoin;
            // Three or more mergeable scans become one n-ary join on the key. Exactly two get a
            // single join chosen by the strategy configured under JOIN_CHOICE_STRATEGY_CONFIG
            // rather than by the strategy argument.
            if (theOperators.size() > 2) {
                aResultingJoin = createNaryJoin(theOperators, aJoinKey);
            } else if (theOperators.size() == 1) {
                return theOperators.get(0);
            } else if (theOperators.size() == 2) {
                aResultingJoin = OptimizerUtil.getJoinChoiceStrategy(OptimizationContext.JOIN_CHOICE_STRATEGY_CONFIG).selectJoin(theOperators.get(0),
                        theOperators.get(1),
                        OuterType.None,
                        null,
                        theContext.getCosts());
            } else {
                return PlanNodes.empty();
            }
            // Only joins built here go through costOfAll, because the one-scan and empty cases
            // return earlier.
            return theContext.getCosts().costOfAll(aResultingJoin);
        }
    }

    /**
     * Each scan is rebuilt as sorted on the join key, so the n-ary join gets inputs ordered on it.
     */
    private PlanNode createNaryJoin(List<ScanNode> theOperators, int theJoinKey) {
        return PlanNodes.naryJoin(theOperators.stream()
                                              .map(s -> (ScanNode) s.toBuilder().sort(theJoinKey).build())
                                              .toArray(PlanNode[]::new),
                theJoinKey);
    }

    private int getMergeJoinKey(List<ScanNode> theScans) {
        // The candidate key is the first scan's subject, and every pair of scans must accept a
        // merge join on it. For example, three scans check pairs (0,1), (0,2) and (1,2). Any
        // failing pair returns -1.
        int aJoinVar = theScans.get(0).getSubject().getName();
        for (int i = 0; i < theScans.size() - 1; i++) {
            for (int j = i + 1; j < theScans.size(); j++) {
                ScanNode aLeft = theScans.get(i);
                ScanNode aRight = theScans.get(j);
                if (!OptimizerUtil.canMergeJoin(aJoinVar, aLeft, aRight)) {
                    return -1;
                }
            }
        }
        return aJoinVar;
    }
}
