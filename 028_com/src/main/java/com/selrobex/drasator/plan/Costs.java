/*
 * Estimates the cardinality (row count) and cost of query plan trees and writes both values into
 * each node in place. A CostBuilder gathers the index reader, connection, variable info,
 * active-graph cache and the scope-estimation flag, and build() turns them into a CostingContext
 * owned by a new Costs instance. costOf and costOfAll run the instance's single CostingVisitor
 * over a tree bottom-up: each node's children are costed first, then the node's cardinality and
 * cost are set from them. The visitor relies on static helpers for join, sort, hash, scan and
 * remote-service formulas. Those helpers in turn use three smaller visitors that compute a
 * subtree's irreducible cost, its first-solution cost and its skipping opacity.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.google.common.collect.Sets;
import com.google.common.math.DoubleMath;
import com.google.common.primitives.Doubles;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities and methods for calculating the {@link PlanNode#getCost() estimated cost} and {@link PlanNode#getCardinality() size} of an operation.
 * 
 */
public final class Costs {

	private static final Logger LOGGER = LoggerFactory.getLogger(Costs.class);
	
	/**
	 * Positive infinity marks a cost that cannot be estimated; sums and positive multiples of it
	 * stay infinite, so it ranks above every finite cost.
	 */
	static final double UNKNOWN_COST = Double.POSITIVE_INFINITY;

    /**
     * The size at which a table is considered 'small', i.e. roughly fits in L2 cache or memory
     */
    public static final int SMALL_TABLE_SIZE = 10000;

    /**
     * The size at which a table is considered to be 'big', i.e. won't even fit in memory
     */
    public static final int BIG_TABLE_SIZE = 1000000;

    /**
     * Cardinality threshold above which inaccuracy, hash and direct-hash penalties begin to grow
     * linearly with input size.
     */
    private static final int BIG_INPUT = BIG_TABLE_SIZE;

    /**
     * Sort inputs at or above this size switch sortCost to the scaled SORT_PENALTY instead of a
     * multiplier of 1.
     */
    private static final int BIG_SORT_INPUT = BIG_TABLE_SIZE;

    /**
     * Cost unit for reading one row from an index; scan costs are this unit times the estimated
     * row count.
     */
    private static final double IO_BASE_COST = 1;

    /**
     * Multiplier on a filter's input cost when its constraint needs dictionary lookups; otherwise
     * the multiplier is 1.1.
     */
    private static final double DICTIONARY_ACCESS_OVERHEAD = 10;

    /**
     * Per-comparison memory cost used in the n·log2(n) sort formula.
     */
    private static final double MEM_BASE_COST = 0.1;

    /**
     * Cost per output row that joins add on top of their operand costs (see defaultCrossCost).
     */
    private static final double COMPARISON_COST = 0.1;

    private static final double ITERATION_PENALTY = 1;

    /**
     * Slope of the sort penalty for inputs at or above BIG_SORT_INPUT.
     */
    private static final double SORT_PENALTY = 10;

    /**
     * Lower bound of the hash-table penalty for tables that are large or whose size is not at
     * least MOSTLY_ACCURATE.
     */
    private static final double HASH_PENALTY = 10;

    /**
     * Bind join charge per node of the right plan for each left row.
     */
    private static final double BIND_JOIN_TRANSLATION_COST = 500;

    /**
     * Charge added once for every scan found on the bound (right) side of a bind join.
     */
    private static final double SCAN_INIT_COST = 2000;

    /**
     * Bind join optimization charge, multiplied by the square of the right side's scan count.
     */
    private static final double OPTIMIZATION_COST = 3000;

    /**
     * Charge per scan each time an operand has to be re-run (nested-loop iterations, direct-hash
     * lookups).
     */
    private static final double SCAN_RESET_COST = 50;

    public static final long SMALL_CARDINALITY = 100;

    /**
     * Per-row cost multiplier for rows exchanged with a remote service.
     */
    private static final double REMOTE_SCALE = 5;

    /**
     * Fixed overhead added to every remote service call or service join.
     */
    private static final double REMOTE_PENALTY = 100;

    /**
     * The one visitor reused by every costOf/costOfAll call on this instance; its mCostAll flag is
     * switched for the duration of each call.
     */
    private final CostingVisitor mVisitor;

    private final CostingContext mContext;

    /**
     * Only reachable through CostBuilder.build(), which creates a fresh CostingContext for each
     * instance.
     */
    private Costs(CostingContext theContext) {
        mContext = theContext;
        mVisitor = new CostingVisitor();
    }

    public IndexReader getReader() {
        return mContext.getReader();
    }

    /**
     * Returns the {@link PlanNode} after calculating the {@link PlanNode#getCost() cost} and {@link PlanNode#getCardinality()}.  Note that this modifies in
     * place the provided {@link PlanNode}.
     *
     * @param theNode the node to cost
     * @return the provided {@code theNode}
     */
    public <T extends PlanNode> T costOf(T theNode) {
        // The previous mode is saved so the visitor is left in the same mode after the call as
        // before it.
        final boolean aAll = mVisitor.mCostAll;

        // Incremental mode: subtrees that already have a known cardinality and cost are reused
        // rather than re-estimated.
        mVisitor.setCostAll(false);

        try {
            theNode.accept(mVisitor);
        }
        catch (Exception e) {
            // Failures are logged and swallowed, so the node keeps whatever cardinality and cost
            // were set before the failure and the caller still gets the node back.
            LOGGER.warn("Exception during cost estimation", e);
        }

        // Restoring the flag only works because the catch above prevents any exception from
        // skipping this line.
        mVisitor.setCostAll(aAll);

        return theNode;
    }

    /**
     * Returns the {@link PlanNode} after calculating the {@link PlanNode#getCost() cost} and {@link PlanNode#getCardinality()}.  Note that this modifies in
     * place the provided {@link PlanNode}.  Even if pre-computed, this will re-compute all {@code cost} and {@code cardinality} values for the entire
     * tree.
     *
     * @param theNode the node to cost
     * @return the provided {@code theNode}
     */
    public <T extends PlanNode> T costOfAll(T theNode) {
        final boolean aAll = mVisitor.mCostAll;

        // With the flag on, visitIfNeeded descends into every child and shouldEstimate
        // re-estimates every cardinality not marked VERIFIED.
        mVisitor.setCostAll(true);

        try {
            theNode.accept(mVisitor);
        }
        catch (Exception e) {
            LOGGER.warn("Exception during cost estimation", e);
        }

        mVisitor.setCostAll(aAll);

        return theNode;
    }

    /**
     * Copies this instance's context settings into a new builder, so a caller can change some of
     * them and build another Costs.
     */
    public CostBuilder newCosts() {
        return new CostBuilder(mContext);
    }

    /**
     * Builds without a database connection; the context then returns null from getConnection().
     */
    public static CostBuilder newCosts(IndexReader theReader, final CachedActiveGraph theCachedActiveGraph) {
        return newCosts(theReader, null, theCachedActiveGraph);
    }

    public static CostBuilder newCosts(IndexReader theReader, ConnectableConnection theConnection, final CachedActiveGraph theCachedActiveGraph) {
        return new CostBuilder(theReader, theConnection, theCachedActiveGraph);
    }

    /**
     * The result is the maximum per-row cost found by FirstSolutionCostVisitor while walking the
     * tree; it stays positive infinity only if no visited node set it.
     */
    public static double getFirstSolutionCost(final PlanNode theNode) {
        final FirstSolutionCostVisitor aVisitor = new FirstSolutionCostVisitor();

        theNode.accept(aVisitor);

        return aVisitor.mFirstCost;
    }

    /**
     * For example, a scan with a known cardinality of 5000 costs 5000; an unknown cardinality
     * yields positive infinity, so the scan looks unusable until it is estimated.
     */
    public static double getNaiveScanCost(final ScanNode theScan) {
        if (theScan.getCardinality().isKnown()) {
            return IO_BASE_COST * theScan.getCardinality().value();
        }
        else {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * A negative max length (unbounded path) is taken as an average depth of 2; otherwise the max
     * length itself is used, for example 5 for a path limited to 5 steps.
     */
    static int getEstimatedAverageRecursionDepth(PlanNode thePath, int theMaxLength) {
        return theMaxLength < 0 ? 2 : theMaxLength;
    }

    /**
     * The cardinality must be set first because both selectivities below divide the scan's
     * cardinality by a base estimate.
     */
    private static void setScanCardinality(ScanNode theScan, CostingContext theContext) {
        // FIXME: this could return a more accurate value
        theScan.setCardinality(getScanCardinality(theScan, theContext));

        if (theScan.getObject().isConstant()) {
            theScan.setBoundObjectSelectivity(getBoundObjectSelectivity(theScan, theContext));
        }

        if (theScan.getSubject().isConstant()) {
            theScan.setBoundSubjectSelectivity(getBoundSubjectSelectivity(theScan, theContext));
        }
    }

    /**
     * The graph ids are deferred in a lambda: a constant context gives a one-element array with
     * its index, and otherwise the ids of the scan's scope come from the cached active graph.
     */
    private static Cardinality getScanCardinality(ScanNode theScan, CostingContext theContext) {
        final IndexReader aReader = theContext.getReader();

        final TriplePatternStatistics aStats = aReader.getStatistics().getTriplePatternStatistics();

        return adjustForCountingIndex(aStats.estimate(aReader,
                                                      theScan,
                                                      ()-> (theScan.getContext() != null && theScan.getContext().isConstant())
                                                           ? new long[] {theScan.getContext().getIndex()}
                                                           : theContext.getScopeIds(theScan.getScope(), theScan.getContext())),
                                      theScan.getOrder(), aReader);
    }

    /**
     * Counting index has a size different from s/o/p/c ones, therefore we need adjustment to cardinality
     */
    private static Cardinality adjustForCountingIndex(final Cardinality theEstimation, final IndexOrder theOrder,
                                                      final IndexReader theReader) {
        // Non-ternary (counting) orders scale the estimate by their index size relative to the
        // reader's total size. For example, an estimate of 1000 with an index of 200 entries out
        // of 10,000 becomes 20. A total size of 0 leaves the estimate unchanged instead of
        // dividing by zero. The accuracy is carried over as is.
        if (!theOrder.isTernary()) {
            final long aSize = theReader.estimatedSize();
            final double aCountIndexSize = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, theOrder);
            return Cardinality.of(theEstimation.value() * (aSize == 0 ? 1 : aCountIndexSize/aSize), theEstimation.accuracy());
        }
        else {
            return theEstimation;
        }
    }

    /**
     * The base keeps the scan's subject and predicate and replaces the object with a variable
     * numbered Integer.MAX_VALUE, so the base counts every object. The result is the scan
     * cardinality over the base; for example, 10 over 1000 gives 0.01, and a base of 0 gives 0
     * rather than a division by zero.
     */
    private static double getBoundObjectSelectivity(ScanNode theScan, CostingContext theContext) {
        // compute the selectivity of the object variable when bound in theScan by
        // estimating the cardinality of <bound_value, p, whatever> and compare to
        // the average cardinality of <whatever, p, whatever>

        final long[] aNamedGraphs = theContext.getScopeIds(theScan.getScope(), theScan.getContext());

        final TriplePatternStatistics aStats = theContext.getReader().getStatistics().getTriplePatternStatistics();

        final Cardinality aBase = aStats.estimate(theContext.getReader(), theScan.getSubject(), theScan.getPredicate(), Expressions.variable(Integer.MAX_VALUE), aNamedGraphs);

        return Doubles.compare(aBase.value(), 0) == 0 ? 0 : theScan.getCardinality().value() / aBase.value();
    }

    /**
     * Mirror of the object case: the base keeps predicate and object and frees the subject.
     * Because IO_BASE_COST is 1, the result is the same plain ratio, for example 10 over 1000
     * gives 0.01.
     */
    private static double getBoundSubjectSelectivity(ScanNode theScan, CostingContext theContext) {
        // compute the selectivity of the subject variable when bound in theScan by
        // estimating the cardinality of <whatever, p, bound_value> and compare to
        // the average cardinality of <whatever, p, whatever>

        final long[] aNamedGraphs = theContext.getScopeIds(theScan.getScope(), theScan.getContext());

        final TriplePatternStatistics aStats = theContext.getReader().getStatistics().getTriplePatternStatistics();

        final Cardinality aBase = aStats.estimate(theContext.getReader(), Expressions.variable(Integer.MAX_VALUE), theScan.getPredicate(), theScan.getObject(), aNamedGraphs);

        return Doubles.compare(aBase.value(), 0) == 0 ? 0 : IO_BASE_COST * theScan.getCardinality().value() / aBase.value();
    }

    /**
     * Instance wrapper that uses this Costs' own context; the same applies to getContextLastCost
     * below.
     */
    double getContextFirstCost(ScanNode theScan) {
        return getContextFirstCost(theScan, mContext);
    }

    double getContextLastCost(ScanNode theScan) {
        return getContextLastCost(theScan, mContext);
    }

    /**
     * Estimates the scan's cardinality on demand when it is still unknown, because the naive cost
     * below needs a known value and is otherwise infinite.
     */
    private static double getContextFirstCost(ScanNode theScan, CostingContext theCostingContext) {
        if (!theScan.getCardinality().isKnown()) {
            setScanCardinality(theScan, theCostingContext);
        }

        double aNaiveCost = getNaiveScanCost(theScan);

        // A constant graph, or a fully unbound pattern, is charged only the naive per-row cost;
        // any other pattern also pays a skip step per candidate graph.
        if ((theScan.getContext() != null && theScan.getContext().isConstant()) ||
            (theScan.getSubject().isVariable() && theScan.getPredicate().isVariable() && theScan.getObject().isVariable())) {
            return aNaiveCost;
        }
        else {
            final long aContextCount;

            // When the query restricts the active graph, only the graphs in scope are counted;
            // otherwise every distinct context in the store is counted.
            if (PlanUtil.isRestrictedActiveGraph(theCostingContext.getCachedActiveGraph().getQueryDataset(), theScan.getContext())) {
                aContextCount = theCostingContext.getScopeIds(theScan.getScope(), theScan.getContext()).length;
            }
            else {
                aContextCount = theCostingContext.getDistinctContexts();
            }

            // TODO: need better estimation
            final double aSkipCost = /* log */ 2;

            // For example, 3 graphs in scope and a naive cost of 1000 give 1·3·2 + 1000 = 1006.
            return (IO_BASE_COST * aContextCount * aSkipCost) + aNaiveCost;
        }
    }

    private static double getContextLastCost(ScanNode theScan, CostingContext theCostingContext) {
        // Without a restricted active graph this is just the naive scan cost, with the cardinality
        // estimated first if needed.
        if (!PlanUtil.isRestrictedActiveGraph(theCostingContext.getCachedActiveGraph().getQueryDataset(), theScan.getContext())) {
            if (!theScan.getCardinality().isKnown()) {
                setScanCardinality(theScan, theCostingContext);
            }

            return getNaiveScanCost(theScan);
        }
        else {
            final TriplePatternStatistics aStats = theCostingContext.getReader().getStatistics().getTriplePatternStatistics();

            // With a restricted active graph, the cost is the adjusted estimate over
            // ID.ALL_GRAPHS, so matches in every graph are charged, not only those in scope. This
            // branch does not set the scan's cardinality.
            return IO_BASE_COST * adjustForCountingIndex(aStats.estimate(theCostingContext.getReader(), theScan, ()-> ID.ALL_GRAPHS), theScan.getOrder(), theCostingContext.getReader()).value();
        }
    }

    /**
     * The cost a subtree must pay even when its consumer skips or stops early, such as building
     * hash tables and running blocking sorts; see IrreducibleCostVisitor.
     */
    public static double getIrreducibleCost(final PlanNode theNode) {
        final IrreducibleCostVisitor aVisitor = new IrreducibleCostVisitor();

        theNode.accept(aVisitor);

        return aVisitor.getIrreducibleCost();
    }

    /**
     * Used for Order and Sort nodes: the argument's penalized iteration cost plus the cost of
     * sorting its rows.
     */
    static double costWithSort(PlanNode theNode) {
        return iterationCost(theNode) + sortCost(theNode);
    }

    /**
     * The formula is MEM_BASE_COST × penalty × n × log2(n). For n = 1024 that is 0.1 × 1 × 1024 ×
     * 10 = 1024. For n = 2,000,000 the penalty is 10 × 2 = 20, giving about 8.4e7. An empty input
     * returns 0 before log2(0) is reached.
     */
    private static double sortCost(final PlanNode theNode) {
        final double aCard = theNode.getCardinality().value();
        if (Doubles.compare(aCard, 0) == 0) {
            return 0;
        }

        // if the sort is large, then we have a different (more expensive) strategy needed
        final double aPenalty = aCard < BIG_SORT_INPUT
            ? 1
            : SORT_PENALTY * aCard / BIG_SORT_INPUT;

        // note we put the penalty next to log to check sensitivity
        return MEM_BASE_COST * aPenalty * aCard * DoubleMath.log2(aCard);
    }

    /**
     * Only estimates whose accuracy ranks at or after POSSIBLY_OFF and that reach BIG_INPUT rows
     * are penalized, in proportion to size: 3,000,000 rows give 3. Everything else gets the
     * neutral factor IO_BASE_COST (1).
     */
    private static double getPenaltyForInaccuracy(final Cardinality theCardinality) {
        return theCardinality.accuracy().compareTo(Accuracy.POSSIBLY_OFF) >= 0
                && theCardinality.value() >= Costs.BIG_INPUT
                ? (IO_BASE_COST * theCardinality.value() / BIG_INPUT)
                : IO_BASE_COST;
    }

    /**
     * Average number of rows in the node per distinct value of the variable; see
     * CostingVisitor.getVariableMultiplicity.
     */
    public double getVarMultiplicity(final PlanNode theNode, final int theVar) {
        return mVisitor.getVariableMultiplicity(theNode, theVar);
    }

    /**
     * The operand nodes must already carry their cardinality and cost. The result is the inner
     * join cost from the case chosen by join type, raised to at least the left cost for outer
     * joins, because an outer join must still read its whole left side. Merge weights each
     * operand's cost by the other side's key multiplicity.
     */
    static double joinCost(final JoinType theJoinType,
                           final OuterType theOuterType,
                           final PlanNode theLeft,
                           final PlanNode theRight,
                           final double theJoinCardinality,
                           final double theLeftJoinKeyMultiplicity,
                           final double theRightJoinKeyMultiplicity,
                           final Costs theCoster) {
        double aInnerJoinCost = 0;
        //the result of the join expression cannot exceed the Cartesian join of the arguments, which may be smaller than the estimated join cardinality
        final double aCardinality = Math.min(theJoinCardinality, theLeft.getCardinality().value() * theRight.getCardinality().value());
        switch (theJoinType) {
            case GraceHash:
                aInnerJoinCost = graceHashJoinCost(theLeft, theRight) + defaultCrossCost(aCardinality);
                break;
            case DirectHash:
                aInnerJoinCost = directHashJoinCost(theOuterType, theLeft, theRight) + defaultCrossCost(aCardinality);
                break;
            case Hash:
                aInnerJoinCost = materializedHashJoinCost(theOuterType, theLeft, theRight) + defaultCrossCost(aCardinality);
                break;
            case Merge:
                aInnerJoinCost = mergeJoinOperandCost(theJoinCardinality, theLeft, theRight.getCardinality().value()) * theRightJoinKeyMultiplicity
                                 + mergeJoinOperandCost(theJoinCardinality, theRight, theLeft.getCardinality().value()) * theLeftJoinKeyMultiplicity;
                //following Selinger we just pick one key coefficient at this time;
                break;
            case NestedLoop:
                aInnerJoinCost = nestedLoopJoinCost(theLeft, theRight) + defaultCrossCost(theJoinCardinality);
                break;
            case Bind:
                aInnerJoinCost = bindJoinCost(theLeft, theRight, theCoster) + defaultCrossCost(theJoinCardinality);
                break;
        }

        return theOuterType != OuterType.None
                ? Math.max(aInnerJoinCost, theLeft.getCost())
                : aInnerJoinCost;
    }

    /**
     * The left side's accuracy selects a base penalty: 1 for VERIFIED or ACCURATE, 2 for
     * MOSTLY_ACCURATE, 10 for PROBABLY_ACCURATE and 50 for anything else. The result is the left
     * iteration cost plus the penalty times the optimization cost of the right side and a
     * per-left-row charge. That charge is 500 per right node plus the bound right cost.
     */
    private static double bindJoinCost(PlanNode theLeft, PlanNode theRight, Costs theCoster) {
        double aPenalty = 1;
        //It is impossible to reliably detect correlations between columns, consequently we may miss cases when group by below join
        //eliminated multiple rows to a very small group
        switch (theLeft.getCardinality().accuracy()) {

            case VERIFIED:
            case ACCURATE:
                break;
            case MOSTLY_ACCURATE:
                aPenalty = 2;
                break;
            case PROBABLY_ACCURATE:
                aPenalty = 10;
                break;
            default:
                aPenalty = 50;
        }

        // sizeOf returns (node count, scan count): first is the number of nodes and second the
        // number of scans.
        final Pair<Integer, Integer> aSizePair = sizeOf(theRight);
        //penalize bind join only when left and right are both big
        if (theLeft.getCardinality().value() > 10.0 && aSizePair.second > 10) {
            // The growth is exponential in the scans beyond 10; for example, 12 scans add e² ≈
            // 7.39 to the penalty.
            aPenalty += Math.exp(aSizePair.second - 10);
        }
        // For example, an accurate left of 100 rows and a right with 3 nodes, 2 scans and a bound
        // cost of 50 give 1 × (3000·4 + 100·(3·500 + 50)) = 167,000, plus the left iteration cost.
        return iterationCost(theLeft) + aPenalty * (optimizationCost(aSizePair.second) +
                                                    theLeft.getCardinality().value() * (aSizePair.first*BIND_JOIN_TRANSLATION_COST + getBoundCost(theRight, theLeft.getAllVars(), theCoster)));
    }

    /**
     * Per-predicate statistics supplying the average in- and out-degree used by getBoundCost.
     */
    private static SinglePropertyStatistics getPropertyStatistics(final Costs theCoster, final long theProperty) {
        return theCoster.mContext.getReader().getStatistics().getPropertyStatistics().forProperty(theProperty);
    }

    /**
     * Estimates the right side's cost once its key variables are bound by a left row. The root
     * cost is scaled by the smallest degree-to-cardinality ratio found among the scans and then
     * every scan's start-up cost is added. The reduction starts at 1 and only ever decreases
     * through min.
     */
    private static double getBoundCost(final PlanNode theRoot, final Set<Integer> theKeyVars, final Costs theCoster) {
        final MutableDouble aIndexIteratorInit = new MutableDouble(0);
        final MutableDouble aCardinalityReduction = new MutableDouble(1);
        theRoot.accept(new BaseParentAwarePlanNodeVisitor() {
            private Set<Integer> mKeys = theKeyVars;

            @Override
            public void visit(PropertyPathPlanNode theNode) {
                if (theNode.getPath().getType() != PlanNodeType.Scan) {
                    //size of magic sets computed on the bound side so treat non-scan node as constants
                    return;
                }

                // Only a property path whose body is a scan is descended into, so that scan is
                // counted like any other.
                theNode.getPath().accept(this);
            }

            @Override
            public void visit(ScanNode theScan) {
                // The start-up charge is added before the predicate check, so scans with a
                // variable predicate still cost SCAN_INIT_COST.
                aIndexIteratorInit.setValue(aIndexIteratorInit.doubleValue() + SCAN_INIT_COST);
                //if predicate is unbound or this scan has no keys check only if key vars appear in the scan
                if (theScan.getPredicate().isVariable()) {
                    return;
                }

                // A key variable in subject position scales by average out-degree and one in
                // object position by average in-degree. For example, a scan of 5000 rows with
                // out-degree 2 gives 0.0004.
                for (int aVar: mKeys) {
                    //not interested in existence only check, since this holds completely only if join produces empty result
                    if (theScan.getSubject().getName() == aVar) {
                        final SinglePropertyStatistics aPropertyStats = getPropertyStatistics(theCoster, theScan.getPredicate().getIndex());

                        aCardinalityReduction.setValue(Math.min(aCardinalityReduction.doubleValue(),
                                                                aPropertyStats.getAverageOutDegree() / theScan.getCardinality().value()));
                    }
                    else if (theScan.getObject().getName() == aVar) {
                        final SinglePropertyStatistics aPropertyStats = getPropertyStatistics(theCoster, theScan.getPredicate().getIndex());

                        aCardinalityReduction.setValue(Math.min(aCardinalityReduction.doubleValue(),
                                                                aPropertyStats.getAverageInDegree() / theScan.getCardinality().value()));
                    }
                }
            }
        });

        // Continuing the example, a right cost of 10,000 becomes 10,000 × 0.0004 + 2000 = 2004 for
        // a single scan.
        return theRoot.getCost() * aCardinalityReduction.doubleValue() + aIndexIteratorInit.doubleValue();
    }

    /**
     * For example, a right side with 4 scans costs 3000 × 16 = 48,000.
     */
    private static double optimizationCost(final int theNodeSize) {
        return OPTIMIZATION_COST * Math.pow(theNodeSize, 2);
    }

    /**
     * Estimate input size for the plan
     */
    private static Pair<Integer, Integer> sizeOf(final PlanNode theNode) {
        final MutableInt aScanCount = new MutableInt(0);
        final MutableInt aNodeCount = new MutableInt(0);
        theNode.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                aNodeCount.increment();
            }

            @Override
            public void visit(PropertyPathPlanNode theNode) {
                defaultVisit(theNode);
                theNode.getPath().accept(this);
            }

            @Override
            public void visit(ScanNode theNode) {
                defaultVisit(theNode);
                aScanCount.increment();
            }
        });

        return Pair.create(aNodeCount.getValue(), aScanCount.getValue());
    }

    /**
     * This is the marginal cost produced by joins operating on intermediate, program produced bindings
     */ 
    private static double defaultCrossCost(final double theJoinCardinality) {
        // For example, 1000 join rows add 100.
        return COMPARISON_COST * theJoinCardinality;
    }

    /**
     * Each child is charged with mergeJoinOperandCost, using as its lower bound the smallest
     * cardinality among the other children (0 when there are none). For example, children of 100,
     * 500 and 50 rows get lower bounds 50, 50 and 100. Any join type other than Merge throws.
     */
    static double naryJoinCost(final NaryJoinPlanNode theNaryJoinNode) {
        double aResult = 0;

        switch (theNaryJoinNode.getJoinType()) {
            case Merge:
                final Cardinality aJoinCard = theNaryJoinNode.getCardinality();
                for (final PlanNode aChild: theNaryJoinNode.getChildNodes()) {
                    double aLowerBound = theNaryJoinNode.getChildNodes().stream().filter(n -> n != aChild)
                                                        .mapToDouble(n -> n.getCardinality().value()).min().orElse(0);
                    aResult += mergeJoinOperandCost(aJoinCard.value(), aChild, aLowerBound);
                }
                break;
            default:
                throw new UnsupportedOperationException("Only merge n-ary joins supported at the moment");
        }

        return aResult;
    }

    /**
     * For example, an operand containing 3 scans costs 150 to reset.
     */
    private static double resetCost(final PlanNode theOp) {
        final Pair<Integer, Integer> aSizes = sizeOf(theOp);
        return SCAN_RESET_COST * aSizes.second;
    }

    /**
     * The right side's irreducible part is paid once. The rest of the right cost, plus a reset, is
     * paid again for each left row. For example, an accurate left of 10 rows costing 100 and a
     * right costing 1000 with 200 irreducible and 2 scans give 100 + 200 + 10 × (800 + 100) =
     * 9300.
     */
    private static double nestedLoopJoinCost(final PlanNode theLeft, final PlanNode theRight) {
        final double aRightIrreducibleCost = getIrreducibleCost(theRight);
        return iterationCost(theLeft) +
                aRightIrreducibleCost +  //as long as joins are residualized the vast majority of cost should be concentrated on the operand caching layer
                theLeft.getCardinality().value() * (iterationCost(theRight) - aRightIrreducibleCost + resetCost(theRight));
    }

    private static double directHashJoinCost(final OuterType theType,
                                             final PlanNode theLeft,
                                             final PlanNode theRight) {
        //TODO: a heuristic to adjust penalty to index cache over enough index ranges
        final double aPenalty = Math.max(1, theLeft.getCardinality().value() / BIG_INPUT);
        final PlanNode aHashed = getHashedOperator(theType, theLeft, theRight);
        final PlanNode aNonHashed = getNonHashedOperator(theType, theLeft, theRight);

        // The cost is the iteration of the probing side, then one lookup plus half a reset per
        // probing row, then the hashed side's irreducible cost.
        return iterationCost(aNonHashed) +
                //lookups result in overlapping ranges, therefore total cost of resetting is likely to be already accounted / included in
                //the scan step cost. We can also use inner index cache to make lookup cost marginal and just add a half of average reset cost
                //however even that is pessimistic in case of high load factor
                aPenalty * aNonHashed.getCardinality().value() * (lookupCost(aHashed) + 0.5 * resetCost(aHashed)) +
                //and do not forget that hashed node should be evaluated first
                getIrreducibleCost(aHashed);
    }
    
    /**
     * The right operand is split into partitions of at most 2·BIG_INPUT rows, and the left side is
     * run once per partition. For example, 5,000,000 right rows give 3 left runs. The left
     * irreducible part is paid only once, so 2 of its copies are subtracted. An unknown right
     * cardinality makes the join cost infinite.
     */
    private static double graceHashJoinCost(final PlanNode theLeft, final PlanNode theRight) {
        final long aTableMaxSize = 2*BIG_INPUT;
        final Cardinality aRightCard = theRight.getCardinality();
        if (!aRightCard.isKnown()) {
            return Double.POSITIVE_INFINITY;
        }
        //in general we have to restart execution tree for each partition of right operand
        final int aLeftIterations = (int)Math.ceil(aRightCard.value() / aTableMaxSize);
        //offset lower store cost
        final double aLeftIrreducible = getIrreducibleCost(theLeft);
        return aLeftIterations * theLeft.getCost() + getPartialHashTableCost(theRight) - Math.max(0, aLeftIterations - 1) * aLeftIrreducible;
    }
    
    /**
     * Because full iterations × max + remainder rebuilds the truncated cardinality, for example 2
     * × 2,000,000 + 1,000,000 = 5,000,000, the result equals the right cost up to floating
     * rounding. A cardinality that truncates to 0 or less returns the cost directly instead of
     * dividing by zero.
     */
    private static double getPartialHashTableCost(final PlanNode theRight) {
        final long aMaxTableSize = 2*BIG_INPUT;
        final long aCardinality = (long)theRight.getCardinality().value();
        final long aFullIterations = aCardinality / aMaxTableSize;
        final long aRemainder = aCardinality % aMaxTableSize;
        if (aCardinality <= 0) {
            return theRight.getCost();
        }
        return theRight.getCost() / aCardinality * (aFullIterations * aMaxTableSize + aRemainder);
    }

    /**
     * The hashed side pays the hash-table cost and the other side one penalized pass, plus 1.1 per
     * left row whichever side is hashed.
     */
    private static double materializedHashJoinCost(final OuterType theType,
                                                   final PlanNode theLeft,
                                                   final PlanNode theRight) {
        final PlanNode aHashed = getHashedOperator(theType, theLeft, theRight);
        final PlanNode aNonHashed = getNonHashedOperator(theType, theLeft, theRight);

        return hashTableCost(aHashed) + iterationCost(aNonHashed) + 1.1 * theLeft.getCardinality().value();
    }

    private static PlanNode getHashedOperator(final OuterType theType,
                                              final PlanNode theLeft,
                                              final PlanNode theRight) {
        // Only LeftHashedOuter builds the table on the left; every other outer type, including
        // None, hashes the right side.
        return theType == OuterType.LeftHashedOuter ? theLeft : theRight;
    }

    private static PlanNode getNonHashedOperator(final OuterType theType,
                                                 final PlanNode theLeft,
                                                 final PlanNode theRight) {
        return theType == OuterType.LeftHashedOuter ? theRight : theLeft;
    }

    /**
     * The cost mixes the full cost with a logarithmic skip cost (at least IO_BASE_COST), weighted
     * by opacity. For example, an opacity of 0.25 and a cost of 1024 give 0.25·1024 + 0.75·10 =
     * 263.5.
     */
    private static double lookupCost(final PlanNode theNode) {
        final double aSkippingOpacity = SkippingOpacityCoefficient.get(theNode);
        return aSkippingOpacity * theNode.getCost() + (1.0-aSkippingOpacity) * Math.max(IO_BASE_COST, DoubleMath.log2(theNode.getCost()));
    }

    /**
     * A table that is at least MOSTLY_ACCURATE and below SMALL_TABLE_SIZE gets factor 1. Anything
     * else gets at least HASH_PENALTY, growing with size; for example, 30,000,000 rows give 30.
     */
    private static double hashTablePenalty(final Cardinality theTableCardinality) {
        return theTableCardinality.accuracy().isAtLeastAsAccurateAs(Accuracy.MOSTLY_ACCURATE) && theTableCardinality.value() < SMALL_TABLE_SIZE
            ? 1
            : Math.max(HASH_PENALTY, theTableCardinality.value() / BIG_INPUT);
    }

    private static double hashTableCost(final PlanNode theOp) {
        //hash table cost = at least one iteration through operator
        return iterationCost(theOp) * hashTablePenalty(theOp.getCardinality());
    }

    /**
     * The node's own cost is multiplied by the inaccuracy penalty, so large, poorly known inputs
     * cost more to iterate.
     */
    private static double iterationCost(final PlanNode theOp) {
        return theOp.getCost() * getPenaltyForInaccuracy(theOp.getCardinality());
    }

    /**
     * Used for sorted-hash Minus; each operand is charged separately and the two charges are
     * summed.
     */
    private static double mergeJoinCost(final PlanNode theLeft, final PlanNode theRight, final double theCardinality) {
        //following Selinger, we just take sum of the marginal costs and throw away closed-form overlaps
        return mergeJoinOperandCost(theCardinality, theLeft, theRight.getCardinality().value()) + mergeJoinOperandCost(theCardinality, theRight, theLeft.getCardinality().value());
    }

    private static double mergeJoinOperandCost(final double theJoinCardinality, final PlanNode theOperand, final double theLowerBound) {
        //if no value produced one could still skip over 99% of operation cost or result will be zero
        if (theOperand.getCardinality().value() == 0) {
            return 0;
        }
        // This is the share of the operand's rows that survive the join; the rest can be skipped,
        // and skipped rows still pay the opacity fraction of their reducible cost. For example, an
        // operand of 1000 rows with cost 1000, nothing irreducible, a join of 100 rows and opacity
        // 0.5 gives 100 + 0.9·1000·0.5 = 550.
        final double aNonSkippedRatio = Math.min(1.0, theJoinCardinality / theOperand.getCardinality().value());
        final double aIrreducibleCost = getIrreducibleCost(theOperand);
        final double aReducibleCost = theOperand.getCost() - aIrreducibleCost;
        final double aCost = aIrreducibleCost +
                aNonSkippedRatio * aReducibleCost +
                (1.0 - aNonSkippedRatio) * aReducibleCost * SkippingOpacityCoefficient.get(theOperand);
        //it is impossible to read less than total number of items in a sorted list
        return Math.max(aCost, Math.min(theOperand.getCardinality().value(), theLowerBound));
    }

    /**
     * For example, a join of 200 rows over an argument of 300 rows costing 1000 gives 100 + 500·5
     * + 1000 = 3600.
     */
    private static double serviceJoinCost(final PlanNode theRight, final double theJoinCardinality) {
        double totalCard = theJoinCardinality + theRight.getCardinality().value();
        return REMOTE_PENALTY + totalCard * REMOTE_SCALE + theRight.getCost();
    }

    /**
     * Computes, per node type, the fraction of an operand's skippable cost that is still paid when
     * its consumer skips ahead. 0 means skipping is free and 1 means the input is read in full.
     * Leaves get 0; binary nodes average their two sides and n-ary nodes average all children.
     * Unary wrappers pass their argument's value through, while groups and service calls report 1.
     */
    private static class SkippingOpacityCoefficient extends ReturnValuePlanNodeVisitor<Double> {

        static double get(final PlanNode theNode) {
            // A new visitor is created for each call because the result is held in the mutable
            // mValue field.
            return new SkippingOpacityCoefficient().computeValue(theNode).doubleValue();
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            mValue = 0.0;
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            theNode.getLeft().accept(this);
            final double aCost = mValue.doubleValue();

            theNode.getRight().accept(this);
            mValue = (mValue.doubleValue() + aCost)/2.0;
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            double aCost = 0.0;
            int aLength = 0;

            for (final PlanNode aChild: theNode.getChildNodes()) {
                aChild.accept(this);

                aCost += mValue.doubleValue();
                aLength += 1;
            }

            mValue = aCost / aLength;
        }

        @Override
        public void visit(BindPlanNode theNode) {
            theNode.getArg().accept(this);
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            theNode.getArg().accept(this);
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            theNode.getArg().accept(this);
        }

        @Override public void visit(GroupPlanNode theNode) {
            // group always exhausts input
            mValue = 1.0;
        }

        @Override public void visit(ServicePlanNode theNode) {
            // remote joins exhaust input
            mValue = 1.0;
        }

        @Override
        public void visit(DirectHashJoinPlanNode theNode) {
            mValue = forLookupJoin(theNode);
        }

        @Override
        public void visit(MaterializedHashJoinPlanNode theNode) {
            mValue = forLookupJoin(theNode);
        }

        @Override
        public void visit(NestedLoopJoinPlanNode theNode) {
            mValue = forLookupJoin(theNode);
        }

        @Override
        public void visit(BindJoinPlanNode theNode) {
            mValue = forLookupJoin(theNode);
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            //likely to skip most of the intermediate solutions
            mValue = 1.0 - theNode.getCardinality().value() / theNode.getArg().getCardinality().value();
        }

        /**
         * Only the left side is visited. Its opacity is scaled by its share of the join cost and
         * capped at 1, then compared with its share of the combined cardinality. For example, an
         * opacity of 0.5, a left cost of 200 and a join cost of 1000 give 0.1; with 300 left rows
         * against 700 right rows the result is 0.3.
         */
        private double forLookupJoin(final JoinPlanNode theNode) {
            theNode.getLeft().accept(this);
            final double aLeftOpacity = Math.min(1.0, mValue.doubleValue() * theNode.getLeft().getCost() / theNode.getCost());
            //priority also can skip rows from right arg
            return Math.max(aLeftOpacity,
                    theNode.getLeft().getCardinality().value() / (theNode.getLeft().getCardinality().value()
                            + theNode.getRight().getCardinality().value()));
        }
    }
    
    /**
     * Costs a tree bottom-up: each method costs its children through visitIfNeeded before setting
     * the node's own values. Cardinality is re-estimated only when shouldEstimate allows, while
     * cost is recomputed at every visited node. It reads the enclosing Costs' context for
     * statistics.
     */
    private final class CostingVisitor extends BasePlanNodeVisitor { 

        /**
         * False for costOf, which reuses subtrees that already have values; true for costOfAll,
         * which forces a full re-estimation.
         */
        private boolean mCostAll = false;
        /**
         * Tested on a Distinct node's argument; a false result means the argument can't produce
         * duplicates, so Distinct passes its argument's values through.
         */
        private final Predicate<PlanNode> mDuplicates;

        private CostingVisitor() {
            mDuplicates = new DuplicatesChecker(mContext.getReader(), mContext.getCachedActiveGraph());
        }

        void setCostAll(boolean theCostAll) {
            mCostAll = theCostAll;
        }

        @Override
        public void visit(final FilterPlanNode theNode) {
            visitIfNeeded(theNode.getArg());

            if (shouldEstimate(theNode.getCardinality())) {
                // Only the first Exists found in the constraint is used; any other part of the
                // constraint does not change the estimate in that branch.
                final FindResult<Exists> aResult = Expressions.find(theNode.getConstraint(), Expressions.is(Exists.class));

                final Cardinality aCardinality;

                if (aResult.isFound()) {
                    final PlanNode aBody = aResult.get().getNode();

                    final Set<Integer> aKeys = Sets.intersection(theNode.getArg().getAllVars(), aBody.getAllVars());

                    // Without shared variables, EXISTS keeps every input row and NOT EXISTS is
                    // estimated as a single row.
                    if (aKeys.isEmpty()) {
                        aCardinality = aResult.getParent() instanceof Not
                                ? Cardinality.of(1, Accuracy.POSSIBLY_OFF)
                                : theNode.getArg().getCardinality();
                    }
                    else {
                        // The join is built only to reuse join estimation. Only one shared
                        // variable, the first in the intersection's iteration order, becomes its
                        // key. Costing it also costs the EXISTS body through visitIfNeeded.
                        final JoinPlanNode aJoin = PlanNodes.join().joinKey(aKeys.iterator().next()).left(theNode.getArg()).right(aBody).build();

                        visitJoin(aJoin);

                        // create the cardinality; we've done the work for the exists already
                        // so if it's a not we can just substract the result
                        aCardinality = aResult.getParent() instanceof Not
                                            ? Cardinality.of(Math.max(1, theNode.getArg().getCardinality().value() - aJoin.getCardinality().value()), Accuracy.POSSIBLY_OFF)
                                            : aJoin.getCardinality();
                    }
                }
                else {
                    final double aSelectivity = FilterSelectivityEstimator.estimateSelectivity(mContext.getReader(), mContext.getPlanVarInfo(), theNode.getConstraint());

                    final Cardinality aArgCardinality = theNode.getArg().getCardinality();

                    // For example, a selectivity of 0.2 over 500 rows gives 100. The accuracy is
                    // never better than POSSIBLY_OFF.
                    aCardinality = Cardinality.of(aSelectivity * aArgCardinality.value(), Accuracy.takeLessAccurate(aArgCardinality.accuracy(), Accuracy.POSSIBLY_OFF));
                }

                theNode.setCardinality(aCardinality);
            }

            // Putting the dictionary access part in is shockingly heavyweight,
            // so adjust accordingly
            final double aCoeff = PlanUtil.requiresDictionaryAccess(theNode.getConstraint(), mContext.mVarInfo)
                                        ? DICTIONARY_ACCESS_OVERHEAD
                                        : 1.1;

            // The cost is recomputed even when the cardinality was kept.
            theNode.setCost(aCoeff * theNode.getArg().getCost());
        }

        @Override
        public void visitJoin(JoinPlanNode theNode) {
            visitIfNeeded(theNode.getLeft());
            visitIfNeeded(theNode.getRight());
            if (shouldEstimate(theNode.getCardinality())) {
                // Alternative join keys are removed before estimating the cardinality, and the
                // estimate is stored on the node that was passed in.
                final JoinPlanNode aJoin = OptimizerUtil.hasAlternativeJoinKeys(theNode) ? OptimizerUtil.eliminateAlternativeKeys(theNode, mContext.getReader()) : theNode;
                theNode.setCardinality(getJoinCardinality(aJoin));
            }
            // The cost is always recomputed, using how many rows share each join-key value on each
            // side.
            theNode.setCost(Costs.joinCost(theNode.getJoinType(), 
                                           theNode.getOuterType(), 
                                           theNode.getLeft(), 
                                           theNode.getRight(), 
                                           theNode.getCardinality().value(), 
                                           getVariableMultiplicity(theNode.getLeft(), theNode.getJoinKey()),
                                           getVariableMultiplicity(theNode.getRight(), theNode.getJoinKey()),
                                           Costs.this));
        }

        private double getVariableMultiplicity(final PlanNode theNode, final int theVar) {
            // A side that lacks the variable counts as one row per value.
            if (!theNode.getAllVars().contains(theVar)) {
                return 1.0;
            }
            
            // The estimator is given this context's distinct predicate and context counts and its
            // index reader.
            final double aDistinctValues = new DistinctValuesEstimator(theVar, theNode) {
                @Override
                long getDistinctPredicates() {
                    return mContext.getDistinctPredicates();
                }

                @Override
                long getDistinctContexts() {
                    return mContext.getDistinctContexts();
                }

                @Override
                protected double estimate(int theNewVar, PlanNode theNewNode) {
                    return DistinctValuesEstimator.estimate(theNewVar, theNewNode, getIndexReader());
                }

                @Override
                protected IndexReader getIndexReader() {
                    return mContext.getReader();
                }
            }.estimate();

            double aCardinality = theNode.getCardinality().value();

            if(theNode instanceof PropertyPathPlanNode) {
                PropertyPathPlanNode aPP = (PropertyPathPlanNode)theNode;
                // A zero-length property path with both ends unbound uses its inner path's
                // cardinality instead of its own.
                if (aPP.getMinLength() == 0
                        && aPP.getPathStart().isVariable()
                        && aPP.getPathEnd().isVariable()) {

                    aCardinality = aPP.getPath().getCardinality().value();
                    // (idea) Adjust by the number of distinct nodes that appear
                }
            }

            // For example, 1000 rows with 250 distinct values give 4 rows per value. Both the
            // distinct count and the result have a floor of 1.
            return Math.max(1, aCardinality / Math.max(1.0,  aDistinctValues));
        }

        @Override
        public void visit(NaryJoinPlanNode theNode) {
            // Children are costed first, and the cardinality is always re-estimated here without
            // consulting shouldEstimate. naryJoinCost throws for any join type but Merge.
            naryVisit(theNode);
            theNode.setCardinality(getNaryJoinCardinality(theNode)).setCost(Costs.naryJoinCost(theNode));
        }

        private Cardinality getNaryJoinCardinality(final NaryJoinPlanNode theJoin) {
            return mContext.getJoinCardinalityEstimator().estimateNaryJoinCardinality(mContext.getReader(), theJoin);
        }
        
        private Cardinality getJoinCardinality(final JoinPlanNode theJoin) {
            // When one side is a remote service, its query estimates the join against the other
            // side; otherwise the context's join estimator is used.
            if (theJoin.getLeft().getType() == PlanNodeType.Service) {
                return ((ServicePlanNode)theJoin.getLeft()).getQuery().estimateJoinCardinality(mContext, theJoin.getRight(), theJoin.getJoinKey());
            }
            else if (theJoin.getRight().getType() == PlanNodeType.Service) {
                return ((ServicePlanNode)theJoin.getRight()).getQuery().estimateJoinCardinality(mContext, theJoin.getLeft(), theJoin.getJoinKey());   
            }
            return mContext.getJoinCardinalityEstimator().estimateJoinCardinality(Costs.this, theJoin, mContext.getPlanVarInfo());
        }

        /**
         * Statistics-based estimate over all nodes of the scope, used only when the builder
         * enabled estimateScopes.
         */
        private Cardinality getScopeCardinality(final ScopeNode theScope) {
            Iterable<PlanNode> allNodes = theScope.getAllNodes();
            return mContext.getReader()
            		       .getStatistics()
            		       .getCardinality(allNodes, mContext.getReader());
        }
    	
        /**
         * The fallback sums the child cardinalities into a long, so each addition drops its
         * fractional part.
         */
        private Cardinality getSimpleScopeCardinality(final ScopeNode theScope) {
        	long aCard = 0;
        	for (final PlanNode aNode: theScope.getAllNodes()) {
        		aCard += aNode.getCardinality().value();
        	}

        	return Cardinality.of(aCard, Accuracy.PROBABLY_OFF);
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            // unaryCost costs the argument; the cardinality and cost it sets are then overwritten
            // with the argument's cardinality and sort cost.
            unaryCost(theNode);
            theNode.setCardinality(theNode.getArg().getCardinality());
            theNode.setCost(Costs.costWithSort(theNode.getArg()));
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            unaryVisit(theNode);
            // The reasoning node computes its own estimate from the context once its argument has
            // been costed.
            theNode.estimate(mContext);
        }

        @Override
        public void visit(ScanNode theNode) {
            if (shouldEstimate(theNode.getCardinality())) {
                setScanCardinality(theNode, mContext);
            }
            
            // The cost depends on the scan's index order, because a context-first order may have
            // to skip through many graphs.
            theNode.setCost(theNode.getOrder().isContextFirst() ? getContextFirstCost(theNode, mContext) : getContextLastCost(theNode, mContext));
        }

	    @Override
        public void visit(ScopeNode theNode) {
		    // Children are costed and the cardinality is estimated, but the scope's cost is always
		    // set to positive infinity.
		    naryVisit(theNode);
		    if (shouldEstimate(theNode.getCardinality())) {
                theNode.setCardinality(mContext.isEstimateScopes() ? getScopeCardinality(theNode) : getSimpleScopeCardinality(theNode));
		    }

		    theNode.setCost(Double.POSITIVE_INFINITY);
	    }

        @Override
        public void visit(SortPlanNode theNode) {
            // Same as the Order case: argument cardinality plus sort cost.
            unaryCost(theNode);
            theNode.setCardinality(theNode.getArg().getCardinality());
            theNode.setCost(Costs.costWithSort(theNode.getArg()));
        }

        @Override
        public void visit(UnionPlanNode theNode) {
            // The union's row count and cost are the sums over both sides.
            binaryCost(theNode);
        }
        
        @Override
        public void visit(PathPlanNode theNode) {
            // The path and any pattern terminals are visited unconditionally, not through
            // visitIfNeeded, so they are re-costed on every visit.
            theNode.getPath().accept(this);

            if (theNode.getPathStart() instanceof PatternPathTerminal) {
                ((PatternPathTerminal)theNode.getPathStart()).getPattern().accept(this);
            }

            if (theNode.getPathEnd() instanceof PatternPathTerminal) {
                ((PatternPathTerminal)theNode.getPathEnd()).getPattern().accept(this);
            }

            theNode.setCardinality(Cardinality.of(getPathCardinality(theNode), Accuracy.POSSIBLY_OFF));
            // For example, 100 estimated rows cost 110.
            theNode.setCost(1.1 * theNode.getCardinality().value());
        }

        private double getPathCardinality(final PathPlanNode thePathNode) {
            // The start cardinality is the path's rows for a variable start, 1 for a constant
            // start and the pattern's rows for a pattern start.
            double aStartCardinality = thePathNode.getPathStart().accept(new PathTerminalVisitor<Double>() {
                @Override
                public Double visit(VariablePathTerminal theTerminal) {
                    return thePathNode.getPath().getCardinality().value();
                }

                @Override
                public Double visit(ConstantPathTerminal theTerminal) {
                    return 1.0;
                }

                @Override
                public Double visit(PatternPathTerminal theTerminal) {
                    return theTerminal.getPattern().getCardinality().value();
                }
            }).doubleValue();

            // We'll basically guess that you need to do a bit more work when
            // generating all paths. Makes sense, but am completely pulling
            // this number out of the air
            return thePathNode.isShortest() 
            		? 100 * aStartCardinality
            		: 1000 * aStartCardinality;
        }

        @Override
        public void visit(AllNodesPlanNode theNode) {
            final double cardinality = estimateAllNodesCardinality();

            theNode.setCardinality(Cardinality.of(cardinality, Accuracy.POSSIBLY_OFF));
            // The cost equals the estimated number of rows.
            theNode.setCost(cardinality);
        }

        private double estimateAllNodesCardinality() {
            final long subjects = mContext.getDistinctSubjects();
            final long objects = mContext.getDistinctObjects();
            // The larger of the distinct subject and object counts plus half the smaller; for
            // example, 1000 subjects and 400 objects give 1200.
            return Math.max(subjects, objects) + Math.min(subjects, objects)/2.0;
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            PlanNode aPath = theNode.getPath();
            // Without a path body, neither cardinality nor cost is set.
            if(theNode.getPath() != null) {
                visitIfNeeded(aPath);
                double aCost;
                if(shouldEstimate(theNode.getCardinality())) {
                    final int aRecursionDepth = getEstimatedAverageRecursionDepth(theNode.getPath(), (int)theNode.getMaxLength());
                    // For example, an unbounded path gets depth 2, so a body of 500 rows costing
                    // 800 gives 1000 rows and a cost of 1600.
                    double aCardinality = aRecursionDepth * aPath.getCardinality().value();
                    aCost = aRecursionDepth * aPath.getCost();

                    // When zero-length matches are allowed and neither end is constant, each
                    // candidate node matches itself. The given start nodes replace the estimate,
                    // or else all nodes are added to it, and each row also costs IO_BASE_COST.
                    if (theNode.getMinLength() == 0
                        && !theNode.getPathStart().isConstant()
                        && !theNode.getPathEnd().isConstant()) {
                        final PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
                        // fully unbound: if we have start nodes, we need to add all of them + estimate iteration
                        // if we do not have start nodes, we need to add all nodes
                        if(aEvalInfo.getPathStartNodes() != null) {
                            visitIfNeeded(aEvalInfo.getPathStartNodes());
                            aCardinality = aEvalInfo.getPathStartNodes().getCardinality().value();
                        }
                        else {
                            aCardinality += estimateAllNodesCardinality();
                        }
                        aCost += IO_BASE_COST * aCardinality;
                    }

                    // The accuracy is never better than PROBABLY_ACCURATE.
                    theNode.setCardinality(Cardinality.of(aCardinality, 
                                                          Accuracy.takeLessAccurate(aPath.getCardinality().accuracy(), Accuracy.PROBABLY_ACCURATE)));
                }
                else {
                    // A cardinality that is already known, and not re-estimated, sets the cost at
                    // one unit per row.
                    aCost = IO_BASE_COST * theNode.getCardinality().value();
                }
                theNode.setCost(aCost);
            }
        }

        @Override
        public void visit(PropertyFunctionPlanNode theNode) {
            // The argument's cardinality and cost are copied first, so they remain in place if the
            // estimate below fails.
            unaryVisit(theNode);
            try {
                PropertyFunctions.estimate(theNode, mContext);
            }
            catch (PlanException e) {
                LOGGER.error("There was an error estimating the property function cost/cardinality", e);
            }
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theOldNode) {
            // The default for unary nodes: the argument is costed and its values are copied, or
            // the cost is scaled for a VERIFIED node.
            unaryCost(theOldNode);
        }

        @Override
        public void visit(SingletonNode theNode) {
            // A singleton is free and yields one row.
            theNode.setCost(0.0);
            theNode.setCardinality(Cardinality.of(1.0));
        }

        @Override
        public void visit(SlicePlanNode theNode) {
            unaryVisit(theNode);

            // Just based on cardinality
            theNode.setCost(theNode.getArg().getCost());

            // The offset is subtracted with a floor of 0, and a limit of -1 means no limit. For
            // example, 100 rows with offset 30 and limit 50 give 50; an offset of 120 gives 0.
            double aCard = Math.max(0.0, theNode.getArg().getCardinality().value() - theNode.getOffset());
            if (theNode.getLimit() != -1) {
                aCard = Math.min(theNode.getLimit(), aCard);
            }

            theNode.setCardinality(Cardinality.of(aCard));
        }


        @Override
        public void visit(EmptyNode theNode) {
            // An empty node is free and yields no rows.
            theNode.setCost(0);
            theNode.setCardinality(Cardinality.of(0));
        }

        @Override
        public void visit(DistinctPlanNode theNode) {
            unaryVisit(theNode);
            final PlanNode aArg = theNode.getArg();
            if (!mDuplicates.test(aArg)) {
                // The fastest could be an empty loop over empty bindings and 1 by 1 for scans, let's be conservative with sophisticated ones
                theNode.setCardinality(aArg.getCardinality());
                theNode.setCost(aArg.getCost());
            }
            else {
                final Cardinality aCardinality = theNode.getCardinality();
                if (shouldEstimate(aCardinality)) {
                    double aEstimation = -1;
                    // The estimate is the product of distinct counts per variable, capped at the
                    // argument's cardinality. For example, 10 × 20 = 200 over 150 rows gives 150.
                    // An argument with no variables keeps its own cardinality.
                    if (!aArg.getAllVars().isEmpty()) {
                        aEstimation = 1;
                        // estimate cardinality as product of column distincts
                        for (Integer i : aArg.getAllVars()) {
                            aEstimation *= DistinctValuesEstimator.estimate(i, aArg, mContext.getReader());
                        }
                    }

                    theNode.setCardinality(aEstimation > 0 ? Cardinality.of(Math.min(aEstimation, aArg.getCardinality().value()), Accuracy.POSSIBLY_OFF) : aArg.getCardinality());
                }
                // A sorted argument removes duplicates in one pass at 1.1 times its cost;
                // otherwise it pays for a hash table.
                if (theNode.getArg().getSortType().isSorted()) {
                    // Hashless can handle already sorted data so the cost is minimal
                    theNode.setCost(theNode.getArg().getCost() * 1.1);
                } else {
                    theNode.setCost(hashTableCost(theNode.getArg()));
                }
            }
        }

        private boolean shouldEstimate(final Cardinality theCardinality) {
            // An unknown cardinality is always estimated. A known one is re-estimated only under
            // costAll, and a VERIFIED one never is.
            return !theCardinality.isKnown() || (theCardinality.accuracy() != Accuracy.VERIFIED && mCostAll);
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            unaryVisit(theNode);
            if (shouldEstimate(theNode.getCardinality())) {
                final PlanNode aArg = theNode.getArg();
                double aEstimation = -1;
                Accuracy aAccuracy = Accuracy.ACCURATE;
                // No group variables means a single group of one row. One variable uses its
                // distinct count, and fewer variables than the argument has scale the input; for
                // example, 2 of 4 variables over 1000 rows give 500. Other cases keep the
                // argument's cardinality, and every estimate is capped at it.
                if (theNode.getGroupVars().isEmpty()) {
                    aEstimation = 1;
                } else if (theNode.getGroupVars().size() == 1) {
                    // Can use distinct
                    aEstimation = DistinctValuesEstimator.estimate(theNode.getGroupVars().iterator().next(), aArg, mContext.getReader());
                    aAccuracy = Accuracy.POSSIBLY_OFF; // TODO: switch to accurate
                } else if (theNode.getGroupVars().size() < aArg.getAllVars().size()) {
                    // estimate cardinality as proportional to number of group columns
                    aEstimation = 1.0 * theNode.getGroupVars().size() / aArg.getAllVars().size() * aArg.getCardinality().value();
                    // The proportional case keeps the node's current accuracy rather than the
                    // argument's.
                    aAccuracy = theNode.getCardinality().accuracy();
                }
                theNode.setCardinality(aEstimation > 0 ? Cardinality.of(Math.min(aEstimation, aArg.getCardinality().value()), aAccuracy) : aArg.getCardinality());
            }
            // Grouping always pays for a hash table over its argument.
            theNode.setCost(hashTableCost(theNode.getArg())); // Assume hashless is disabled
        }

        @Override
        public void visit(ServicePlanNode theNode){
            ServiceQuery q = theNode.getQuery();
            // The remote query estimates its own cardinality. The cost is a fixed overhead plus a
            // charge per row; for example, 40 rows cost 100 + 200 = 300.
            Cardinality card = q.estimateCardinality(mContext);
            theNode.setCardinality(card);
            double serviceQueryCost = REMOTE_PENALTY + card.value() * REMOTE_SCALE;
            theNode.setCost(serviceQueryCost);
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            final PlanNode arg = theNode.getArg();
            // The argument and the service are visited unconditionally. The join cardinality comes
            // from the service query, with 0 passed as the key.
            arg.accept(this);
            theNode.getServiceNode().accept(this);
            ServiceQuery q = theNode.getServiceNode().getQuery();
            Cardinality joinCardinality = q.estimateJoinCardinality(mContext, arg, 0);
            theNode.setCardinality(joinCardinality);
            theNode.setCost(serviceJoinCost(theNode.getArg(), joinCardinality.value()));
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            // Binary nodes without a specific visit get summed cardinality and cost.
            binaryCost(theNode);
        }

        @Override
        public void visit(ValuesPlanNode theNode){
            theNode.setCost(1); // just a trick to estimate first solution higher than reducible cost
            // The cardinality is the number of inline bindings.
            theNode.setCardinality(Cardinality.of(theNode.getBindings().size()));
        }

        @Override
        public void visit(MinusPlanNode theNode) {
            visitIfNeeded(theNode.getLeft());
            visitIfNeeded(theNode.getRight());
            if (shouldEstimate(theNode.getCardinality())) {
                // The left side's cardinality is used as an upper bound, because a minus only
                // removes rows from it.
                theNode.setCardinality(theNode.getLeft().getCardinality());
            }
            // Each evaluation strategy is priced with the matching join formula, with the right
            // side as the lookup or hashed side.
            switch (theNode.getEvaluation()) {
                case HashLookup:
                    theNode.setCost(Costs.materializedHashJoinCost(OuterType.None, theNode.getLeft(), theNode.getRight()));
                    break;
                case SortedHashLookup:
                    theNode.setCost(Costs.mergeJoinCost(theNode.getLeft(), theNode.getRight(), theNode.getCardinality().value()));
                    break;
                case SkipLookup:
                    theNode.setCost(Costs.directHashJoinCost(OuterType.None, theNode.getLeft(), theNode.getRight()));
                    break;
                case Loop:
                    theNode.setCost(Costs.nestedLoopJoinCost(theNode.getLeft(), theNode.getRight()));
                    break;
            }
        }

        private void unaryCost(final UnaryPlanNode theNode) {
            visitIfNeeded(theNode.getArg());

            // A VERIFIED cardinality is kept and the argument's cost is scaled to it. For example,
            // an argument costing 500 for 1000 rows gives 50 for a verified 100 rows.
            if (theNode.getCardinality().accuracy() != Accuracy.VERIFIED) {
                theNode.setCardinality(theNode.getArg().getCardinality());
                theNode.setCost(theNode.getArg().getCost());
            }
            else {
                // just scale the cost
                theNode.setCost(theNode.getArg().getCost() * theNode.getCardinality().value() / theNode.getArg().getCardinality().value());
            }
        }

        private void binaryCost(final BinaryPlanNode theNode) {
            visitIfNeeded(theNode.getLeft());
            visitIfNeeded(theNode.getRight());

            final Cardinality aLeftCard = theNode.getLeft().getCardinality();
            final Cardinality aRightCard = theNode.getRight().getCardinality();

            final double aSumCost = theNode.getLeft().getCost() + theNode.getRight().getCost();
            final double aSumCard = aLeftCard.value() + aRightCard.value();

            // An unverified node takes the sum of both sides, with the less accurate of their two
            // accuracies; a VERIFIED node keeps its cardinality and scales the summed cost by its
            // share of the summed rows.
            if (theNode.getCardinality().accuracy() != Accuracy.VERIFIED) {
                theNode.setCost(theNode.getLeft().getCost() + theNode.getRight().getCost()).setCardinality(Cardinality.of(aSumCard, Accuracy.takeLessAccurate(aLeftCard.accuracy(), aRightCard.accuracy())));
            }
            else {
                // just scale the cost
                theNode.setCost(aSumCost * theNode.getCardinality().value() / aSumCard);
            }
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            // Only the children are costed; callers using this must set the n-ary node's own
            // cardinality and cost.
            for (final PlanNode aChild: theNode.getChildNodes()) {
                visitIfNeeded(aChild);
            }
        }

        private void visitIfNeeded(final PlanNode theNode) {
            // A subtree that already has a known cardinality and cost is skipped unless costAll is
            // set, so incremental costOf calls do not redo costed subtrees.
            if (mCostAll || !theNode.getCardinality().isKnown() || !PlanNodes.isKnownCost(theNode.getCost())) {
                theNode.accept(this);
            }
        }
    }

    /**
     * Extends the irreducible walk to track the largest per-row cost seen; the walk's irreducible
     * total still sets the floor.
     */
    private static class FirstSolutionCostVisitor extends IrreducibleCostVisitor {
        private double mFirstCost = Double.POSITIVE_INFINITY;

        private FirstSolutionCostVisitor() {
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            super.defaultVisit(theNode);

            // For example, a cost of 1000 over 100 rows gives 10 per row; a zero cardinality with
            // a positive cost gives positive infinity.
            mFirstCost = Math.max(theNode.getCost() / theNode.getCardinality().value(), mCost);
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            theNode.getArg().accept(this);

            // The selectivity is the share of input rows the filter keeps; the rejected share of
            // the argument's cost is charged before a row passes.
            final double aSelectivity = theNode.getCardinality().value() / theNode.getArg().getCardinality().value();

            // For example, an argument costing 1000 whose filter keeps 100 of 1000 rows gives 1000
            // × 0.9 = 900.
            mFirstCost = Math.max(theNode.getArg().getCost() * (1 - aSelectivity), mCost);
        }
    }

    /**
     * Sums the cost that can't be avoided by skipping: leaves contribute 0 and binary and n-ary
     * nodes add their children. Hash joins add their table-building cost on top of their left
     * side. Blocking nodes (sort, group, distinct, order) contribute their whole cost without
     * visiting below. Each accept leaves its result in mCost, which the caller reads immediately.
     */
    private static class IrreducibleCostVisitor extends BasePlanNodeVisitor {
        double mCost = 0;

        @Override
        protected void defaultVisit(PlanNode theNode) {
            mCost = 0;
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            theNode.getLeft().accept(this);
            final double aCost = mCost;

            theNode.getRight().accept(this);

            mCost += aCost;
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            double aCost = 0.0;
            for (final PlanNode aChild: theNode.getChildNodes()) {
                aChild.accept(this);
                aCost += mCost;
            }
            mCost = aCost;
        }

        @Override public void visit(MaterializedHashJoinPlanNode theNode) {
            theNode.getLeft().accept(this);
            // The left side's irreducible cost is kept, and the right side is charged for building
            // its hash table.
            mCost += hashTableCost(theNode.getRight());
        }

        @Override
        public void visit(GraceHashJoinPlanNode theNode) {
            theNode.getLeft().accept(this);
            final double aCardinality = theNode.getRight().getCardinality().value();
            // Only the first partition of at most 2·BIG_INPUT rows counts; for example, a right
            // side of 5,000,000 rows costing 1000 adds 400.
            mCost += theNode.getRight().getCost() * Math.min(2*BIG_INPUT, aCardinality) / aCardinality;
        }

        @Override
        public void visit(SortPlanNode theNode) {
            mCost = theNode.getCost();
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            mCost = theNode.getCost();
        }

        @Override
        public void visit(DistinctPlanNode theNode) {
            mCost = theNode.getCost();
        }

        @Override
        public void visit(OrderPlanNode theNode) {
            mCost = theNode.getCost();
        }

        double getIrreducibleCost() {
            return mCost;
        }
    }

    /**
     * Context for estimating the cost and cardinality
     */
    public static final class CostingContext {

        private final JoinCardinalityEstimator mJoinCardinalityEstimator;
        private final IndexReader mReader;
        private final ConnectableConnection mConnection;
        private final boolean mEstimateScopes;

        private final PlanVarInfo mVarInfo;

        private final CachedActiveGraph mCachedActiveGraph;

        /**
         * -1 means the count has not been read yet; each getter fetches its count from the
         * index-size statistics on first use and caches it for the life of this context.
         */
        private long mDistinctSubjects = -1;

        private long mDistinctPredicates = -1;

        private long mDistinctObjects = -1;

        private long mDistinctContexts = -1;

        private CostingContext(IndexReader theReader, final ConnectableConnection theConnection, PlanVarInfo theVarInfo, boolean theEstimateScopes, final CachedActiveGraph theScopeCache) {
            // Each context gets its own join cardinality estimator.
            mJoinCardinalityEstimator = new MainJoinCardinalityEstimator();
            mReader = theReader;
            mConnection = theConnection;
            mVarInfo = theVarInfo;
            mCachedActiveGraph = theScopeCache;
            mEstimateScopes = theEstimateScopes;
        }

        boolean isEstimateScopes() {
            return mEstimateScopes;
        }

        public CachedActiveGraph getCachedActiveGraph() {
            return mCachedActiveGraph;
        }

        /**
         * Resolves a scope and graph term to graph ids through the active-graph cache, using the
         * reader's mappings.
         */
        long[] getScopeIds(final QueryDataset.Scope theScope, final QueryTerm theContext) {
            return mCachedActiveGraph.lookup(theScope, theContext, mReader.getMappings());
        }

        public IndexReader getReader() {
            return mReader;
        }

        public ConnectableConnection getConnection() {
            return mConnection;
        }

        JoinCardinalityEstimator getJoinCardinalityEstimator() {
            return mJoinCardinalityEstimator;
        }

        public PlanVarInfo getPlanVarInfo() {
            return mVarInfo;
        }

        public long getDistinctSubjects() {
            if (mDistinctSubjects < 0) {
                mDistinctSubjects = mReader.getStatistics().getIndexSizeStatistics().getIndexSize(mReader, IndexOrder.S);
            }

            return mDistinctSubjects;
        }

        public long getDistinctPredicates() {
            if (mDistinctPredicates < 0) {
                mDistinctPredicates = mReader.getStatistics().getIndexSizeStatistics().getIndexSize(mReader, IndexOrder.P);
            }

            return mDistinctPredicates;
        }

        public long getDistinctObjects() {
            if (mDistinctObjects < 0) {
                mDistinctObjects = mReader.getStatistics().getIndexSizeStatistics().getIndexSize(mReader, IndexOrder.O);
            }

            return mDistinctObjects;
        }

        public long getDistinctContexts() {
            if (mDistinctContexts < 0) {
                mDistinctContexts = mReader.getStatistics().getIndexSizeStatistics().getIndexSize(mReader, IndexOrder.C);
            }

            return mDistinctContexts;
        }
    }
    
    /**
     * Fluent setup for a Costs instance. Scope estimation is off and the variable info is empty
     * unless set. Each build() creates a new context, so cached distinct counts are never shared
     * between built instances.
     */
    public static final class CostBuilder {
        private final IndexReader mReader;

        private final ConnectableConnection mConnection;

        private boolean mEstimateScopes = false;

        private PlanVarInfo mPlanVarInfo = PlanVarInfo.EMPTY;

        private final CachedActiveGraph mCachedActiveGraph;

        private CostBuilder(IndexReader theReader, final ConnectableConnection theConnection, final CachedActiveGraph theCachedActiveGraph) {
            mReader = theReader;
            mConnection = theConnection;
            mCachedActiveGraph = theCachedActiveGraph;
        }

        /**
         * Copies every setting from an existing context, including variable info and the scope
         * flag.
         */
        private CostBuilder(CostingContext theContext) {
            mReader = theContext.getReader();
            mConnection = theContext.getConnection();
            mPlanVarInfo = theContext.getPlanVarInfo();
            mCachedActiveGraph = theContext.getCachedActiveGraph();
            mEstimateScopes = theContext.isEstimateScopes();
        }

        public CostBuilder info(PlanVarInfo thePlanVarInfo) {
            mPlanVarInfo = thePlanVarInfo;
            return this;
        }

        /**
         * If provided, should cost scope nodes
         */
        public CostBuilder estimateScopes() {
            // With the flag set, scope nodes are estimated from index statistics instead of by
            // summing their children.
            mEstimateScopes = true;

            return this;
        }

        public Costs build() {
            // The connection may be null when the builder was created without one.
            return new Costs(new CostingContext(mReader, mConnection, mPlanVarInfo, mEstimateScopes, mCachedActiveGraph));
        }
    }
}
