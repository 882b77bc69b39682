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
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Pattern-based optimizer for star joins. Implements two-stage algorithm, optimizing eligible star joins first, and
 * then optimizing the whole join plan using the base optimizer (by default
 * {@link com.selrobex.drasator.plan.optimizer.SizeBasedJoinOrderOptimizer}).
 * </p>
 */
final class StarJoinDecompositionBasedOptimizer implements JoinOrderOptimizer {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StarJoinDecompositionBasedOptimizer.class);

    /**
     * Star pattern estimated cardinality lower bound.
     */
    static final int STAR_PATTERN_CARDINALITY_LOWER_BOUND = 100000;

    /**
     * Star pattern estimated cardinality upper bound.
     */
    static final int STAR_PATTERN_CARDINALITY_UPPER_BOUND = 1000000;

    /**
     * Base optimizer.
     */
    private final JoinOrderOptimizer mBaseOptimizer;

    /**
     * Creates optimizer with defaults.
     */
    StarJoinDecompositionBasedOptimizer() {
        // By default, star joins are handed to a size-based optimizer that wraps a
        // branch-and-bound optimizer.
        this(new SizeBasedJoinOrderOptimizer(new BranchAndBoundOptimizer()));
    }

    /**
     * Creates new optimizer with provided base optimizer
     *
     * @param theBaseOptimizer optimizer to use as a base
     */
    StarJoinDecompositionBasedOptimizer(final JoinOrderOptimizer theBaseOptimizer) {
        mBaseOptimizer = theBaseOptimizer;
    }

    /**
     * Create star join nodes from parts.
     *
     * @param theStars star subgraphs, each an array of scans sharing the same subject
     * @return list of operations, containing scan nodes separated and wrapped in an n-ary join node.
     */
    private List<PlanNode> createStarJoins(final List<ScanNode[]> theStars,
                                           final JoinChoiceStrategy theJoinChoiceStrategy,
                                           final OptimizationContext theContext,
                                           final double theMaxPermittedStarJoinCardinality) throws IndexException {
        final List<PlanNode> aJoins = Lists.newArrayListWithExpectedSize(theStars.size());

        for (final ScanNode[] aStar : theStars) {
            // A one-scan star has nothing to join inside it, so the scan is passed on unchanged.
            if (aStar.length == 1) {
                aJoins.add(aStar[0]);
                continue;
            }
            final List<ScanNode> aStarJoin = Arrays.asList(aStar);
            // All scans in a star share one subject, so checking the first scan is enough. Stars
            // around a constant subject are not grouped; their scans go back individually for the
            // base optimizer to order.
            if (aStar[0].getSubject().isConstant()) {
                aJoins.addAll(aStarJoin);
                continue;
            }
            final IndexReader aReader = theContext.getReader();
            // Estimates the whole star as one join. An IndexException here propagates to optimize,
            // which then falls back to the base optimizer on the original operators.
            final Cardinality aStarCardinality = aReader.getStatistics().getCardinality(aStarJoin, aReader);
            // Stars estimated above the cap are also left ungrouped, so one large star cannot be
            // forced into a single block.
            if (aStarCardinality.value() > theMaxPermittedStarJoinCardinality) {
                aJoins.addAll(aStarJoin);
                continue;
            }
            // TODO reorder result join?
            final PlanNode aOptimized = optimizeStarJoin(aStarJoin, theJoinChoiceStrategy, theContext);
            // Each grouped star enters the final plan as one node that is already costed.
            aJoins.add(aOptimized);
        }

        return aJoins;
    }

    /**
     * Separate out scan nodes, preparing to cleave them if necessary
     *
     * @param theOperators operations
     * @return pair of scan nodes and other operations
     */
    private Pair<List<ScanNode>, List<PlanNode>> separateOutScans(final Collection<PlanNode> theOperators) {
        final List<ScanNode> aScans = Lists.newArrayListWithExpectedSize(theOperators.size());
        final List<PlanNode> aOthers = Lists.newArrayListWithExpectedSize(2);

        for (final PlanNode aNode : theOperators) {
            // Only Scan nodes feed the query graph. Everything else skips star detection and goes
            // straight to the base optimizer.
            if (aNode.getType().equals(PlanNodeType.Scan)) {
                aScans.add((ScanNode) aNode);
            } else {
                aOthers.add(aNode);
            }
        }

        return Pair.create(aScans, aOthers);
    }

    @Override
    public PlanNode optimize(final List<PlanNode> theOperators,
                             final JoinChoiceStrategy theJoinChoiceStrategy,
                             final OptimizationContext theContext) {

        // for plans containing 2 or fewer operators, we default to base optimizer
        if (theOperators.size() <= 2) {
            // With two or fewer operators there is no star of three or more scans worth grouping.
            return mBaseOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
        }

        final Pair<List<ScanNode>, List<PlanNode>> aPartition = separateOutScans(theOperators);
        final RDFQueryGraph aQueryGraph = new RDFQueryGraph(aPartition.first);
        final List<ScanNode[]> aStars = aQueryGraph.getSubjectStarSubgraphs();

        try {
            // The 1.5 factor is clamped between the bounds. For example, a scope estimate of
            // 50,000 gives 75,000, raised to 100,000; 400,000 gives 600,000, kept; 2,000,000 gives
            // 3,000,000, capped at 1,000,000.
            final Cardinality aScopeCardinality = new AlgebraicCardinalityEstimator().algebraicEstimation(theOperators, theContext.getReader());
            // permitted star join cardinality is 1.5 times the scope estimate, clamped to the bounds
            final double aMaxPermittedStarJoinCardinality = Math.min(STAR_PATTERN_CARDINALITY_UPPER_BOUND,
                                                                     Math.max(1.5 * aScopeCardinality.value(), STAR_PATTERN_CARDINALITY_LOWER_BOUND));

            final List<PlanNode> aStarJoins = createStarJoins(aStars, theJoinChoiceStrategy, theContext, aMaxPermittedStarJoinCardinality);

            // This is the list built in separateOutScans, so appending to it leaves theOperators
            // intact for the fallback in the catch block.
            final List<PlanNode> aJoined = aPartition.second;

            aJoined.addAll(aStarJoins);

            // cost is base optimizer's business
            return mBaseOptimizer.optimize(aJoined, theJoinChoiceStrategy, theContext);
        } catch (final IndexException e) {
            LOGGER.error("Something wrong with selectivity statistics, resorting to the base optimization", e);
            return mBaseOptimizer.optimize(theOperators, theJoinChoiceStrategy, theContext);
        }
    }

    /**
     * Attempt to make this particular join operation as cheap as possible
     *
     * @param theOperators operators that we want to optimize for memory usage
     */
    private PlanNode optimizeStarJoin(final List<ScanNode> theOperators,
                                      final JoinChoiceStrategy theJoinChoiceStrategy,
                                      final OptimizationContext theContext) {
        // -1 means some pair of scans cannot merge-join on the subject variable. The star is then
        // ordered by the base optimizer, using a growable copy of the fixed-size Arrays.asList
        // view.
        final int aJoinKey = getMergeJoinKey(theOperators);

        if (aJoinKey == -1) {
            return mBaseOptimizer.optimize(Lists.newArrayList(theOperators), theJoinChoiceStrategy, theContext);
        }

        final PlanNode aResultingJoin;

        // More than two scans become one n-ary join in their given order.
        if (theOperators.size() > 2) {
            aResultingJoin = createNaryJoin(theOperators, aJoinKey);
        } else {
            // createStarJoins only passes stars of two or more scans, so the one-scan and empty
            // branches are reached only by other callers.
            if (theOperators.size() == 1) {
                return theOperators.get(0);
            } else if (theOperators.size() == 2){
                // The two-scan case takes its strategy from the configured
                // JOIN_CHOICE_STRATEGY_CONFIG, not from theJoinChoiceStrategy.
                aResultingJoin = OptimizerUtil.getJoinChoiceStrategy(OptimizationContext.JOIN_CHOICE_STRATEGY_CONFIG).selectJoin(theOperators.get(0),
                                                                                                                                theOperators.get(1),
                                                                                                                                OuterType.None,
                                                                                                                                null,
                                                                                                                                theContext.getCosts());
            } else {
                return PlanNodes.empty();
            }
        }

        // Costs are attached here so the base optimizer can compare this star with the other
        // operators.
        return theContext.getCosts().costOfAll(aResultingJoin);
    }

    /**
     * Creates an n-ary join over the given scans, in their given order, on the given join key.
     *
     * @param theOperators        scan nodes
     * @param theJoinKey joinKey, validated at this stage
     * @return nary join node
     */
    private PlanNode createNaryJoin(final List<ScanNode> theOperators, final int theJoinKey) {
        return PlanNodes.naryJoin(theOperators.toArray(new PlanNode[theOperators.size()]), theJoinKey);
    }

    /**
     * Extract a join variable that we can merge on. If none, return -1. We only support
     * all or none for one of presences of canMergeJoin between all possible subject-subject
     * pairs of scans, therefore transitive property of equality applies.
     * <p>
     * TODO this can probably be a member of {@link RDFQueryGraph}, given it will always be the center node.
     * </p>
     *
     * @param theScans scans to create merge join for
     * @return join variable int value
     */
    private int getMergeJoinKey(final List<ScanNode> theScans) {
        // The candidate key is the first scan's subject. Every pair i < j is checked against it,
        // so n scans cost n(n-1)/2 checks; for example, 4 scans cost 6.
        final int aJoinVar = theScans.get(0).getSubject().getName();

        // With a single scan no pair is checked, and the subject name is returned.
        for (int i = 0; i < theScans.size() - 1; i++) {
            for (int j = i + 1; j < theScans.size(); j++) {
                final ScanNode aLeft = theScans.get(i);
                final ScanNode aRight = theScans.get(j);

                if (!OptimizerUtil.canMergeJoin(aJoinVar, aLeft, aRight)) {
                    return -1;
                }
            }
        }
        return aJoinVar;
    }
}
