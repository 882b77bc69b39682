package com.selrobex.drasator.plan;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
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

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Methods for estimating the cost and cardinality of plan nodes</p>
 *
 */
public final class Costs {
	private static final Logger LOGGER = LoggerFactory.getLogger(Costs.class);

	/**
	 * Infinity propagates through sums and products with positive values, so any plan containing
	 * an unknown cost stays unknown.
	 */
	static final double UNKNOWN_COST = Double.POSITIVE_INFINITY;

	/**
	 * Number of objects that can fit in memory nicely
	 */
	public static final int BIG_TABLE_SIZE = 1_000_000;

	private static final int BIG_INPUT      = 1_000_000;
	private static final int BIG_SORT_INPUT = 1_000_000;

	private static final double IO_BASE_COST         = 1.0; // I/O is 10x slower than memory
	private static final double MEM_BASE_COST        = .1;
	private static final double COMPARISON_COST      = .1;
	private static final double ITERATION_PENALTY    = 1;
	private static final double SORT_PENALTY         = 10;
	private static final double HASH_PENALTY         = 10; //each hash lookup is 10x slower than a single scan iteration

	private static final double BIND_JOIN_TRANSLATION_COST = 500; // the cost of translating a bound into a key
	private static final double SCAN_INIT_COST             = 2000;
	private static final double OPTIMIZATION_COST          = 3_000;
	private static final double SCAN_RESET_COST            = 50; // re-opening a scan is 50x more expensive than iterating to the next item

	private static final double REMOTE_SCALE = 5; // cost penalty of moving a value from a remote service
	private static final double REMOTE_PENALTY = 100; // fixed cost penalty of a remote service request

	private final CostingVisitor mVisitor;
	private final CostingContext mCostingContext;

	private Costs(CostingContext theContext) {
		mCostingContext = theContext;
		mVisitor = new CostingVisitor(theContext);
	}

	/**
	 * Estimate the cost/cardinality of any unknown properties in the plan.
	 *
	 * @param theNode the plan to cost
	 * @param <T> the plan type
	 *
	 * @return the original plan with costs.
	 */
	public <T extends PlanNode> T costOf(final T theNode) {
		// The root is always visited; below it, only nodes whose cost or cardinality is unknown
		// are revisited.
		mVisitor.setCostAll(false);

		theNode.accept(mVisitor);

		return theNode;
	}


	/**
	 * Recursively estimate the cost/cardinality of the entire plan overwriting the previous costs.
	 *
	 * @param theNode the plan to cost
	 * @param <T> the plan type
	 *
	 * @return the original plan with costs.
	 */
	public <T extends PlanNode> T costOfAll(final T theNode) {
		// In this mode every node is revisited and known cardinalities are overwritten.
		mVisitor.setCostAll(true);

		theNode.accept(mVisitor);

		return theNode;
	}

	public CostBuilder newCosts() {
		return new CostBuilder(mCostingContext);
	}

	public static CostBuilder newCosts(final IndexReader theReader, final CachedActiveGraph theCachedActiveGraph) {
		return newCosts(theReader, null, theCachedActiveGraph);
	}

	public static CostBuilder newCosts(final IndexReader theReader,
	                                   final ConnectableConnection theConnection,
	                                   final CachedActiveGraph theCachedActiveGraph) {
		return new CostBuilder(theReader, theConnection, theCachedActiveGraph);
	}

	public Cardinality getScanCardinality(final ScanNode theScan) {
		// A cardinality that is already known is returned without a new estimate.
		return theScan.getCardinality().isKnown() ? theScan.getCardinality() : getScanCardinality(theScan, mCostingContext);
	}

	/**
	 * Estimates the cost of the minimal solution for the specified plan.
	 * @param theNode a plan
	 * @return the estimated minimal solution cost
	 */
	public static double getFirstSolutionCost(final PlanNode theNode) {
		final FirstSolutionCostVisitor aVisitor = new FirstSolutionCostVisitor();
		theNode.accept(aVisitor);
		return aVisitor.mCost;
	}

	/**
	 * Estimate the cost to scan all the elements in the given scan node.
	 *
	 * @param theScan a {@link ScanNode}
	 *
	 * @return the index scan cost
	 */
	public static double getNaiveScanCost(final ScanNode theScan) {
		if (theScan.getCardinality().isKnown()) {
			return IO_BASE_COST * theScan.getCardinality().value();
		}

		return UNKNOWN_COST;
	}

	/**
	 * Sets the cardinality of the given {@link ScanNode}.
	 *
	 * @param theScan
	 * @param theContext
	 */
	private static void setScanCardinality(final ScanNode theScan, final CostingContext theContext) {
		// The cardinality must be set first: both selectivities divide the scan's own cardinality
		// by a base estimate, so calling them earlier would read an unknown value.
		theScan.setCardinality(getScanCardinality(theScan, theContext));

		if (theScan.getObject().isConstant()) {
			theScan.setBoundObjectSelectivity(getBoundObjectSelectivity(theScan, theContext));
		}

		if (theScan.getSubject().isConstant()) {
			theScan.setBoundSubjectSelectivity(getBoundSubjectSelectivity(theScan, theContext));
		}
	}

	/**
	 * Gets the cardinality of the given {@link ScanNode}.
	 *
	 * @param theScan
	 * @param theContext
	 * @return
	 */
	private static Cardinality getScanCardinality(final ScanNode theScan, final CostingContext theContext) {
		final IndexReader aReader = theContext.getReader();

		final TriplePatternStatistics aStats = aReader.getStatistics().getTriplePatternStatistics();
		// Graph ids are supplied through a lambda. A constant context contributes only its own id;
		// otherwise the ids of the scan's dataset scope are looked up.
		return adjustForCountingIndex(
				aStats.estimate(aReader,
				                theScan,
				                () -> theScan.getContext() != null && theScan.getContext().isConstant() ? new long[]{theScan.getContext().getIndex()} : theContext.getScopeIds(theScan.getScope(), theScan.getContext())),
		                                               theScan.getOrder(),
		                                               aReader);
	}

	/**
	 * If theOrder is a counting (non-ternary) index, scale the cardinality generated on the triple index by the ratio
	 * of the size of theOrder to the estimated size of the reader.
	 *
	 * @param theEstimation The cardinality estimation on the triple index
	 * @param theOrder The index which will be used
	 * @param theReader The reader to retrieve index sizes from for theOrder
	 * @return the adjusted cardinality
	 */
	private static Cardinality adjustForCountingIndex(final Cardinality theEstimation, final IndexOrder theOrder, final IndexReader theReader) {
		if (!theOrder.isTernary()) {
			final long aSize = theReader.estimatedSize();
			final double aCountIndexSize = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, theOrder);

			// The count index holds fewer entries than the triple index, so the estimate is scaled
			// down. For example, 1000 × (500,000 / 10,000,000) = 50. An empty reader keeps the
			// ratio at 1 so there is no division by zero.
			return Cardinality.of(theEstimation.value() * (aSize == 0 ? 1 : aCountIndexSize / aSize), theEstimation.accuracy());
		}
		else {
			return theEstimation;
		}
	}

	/**
	 * Get the selectivity of the object of the specified scannnode. The selectivity is defined as the ratio of
	 * number of triples that would be scanned if the object of the scan node was changed to a variable. (i.e. would decrease).
	 *
	 * @param theScan
	 * @param theContext
	 * @return
	 */
	private static double getBoundObjectSelectivity(final ScanNode theScan, final CostingContext theContext) {
		final long[] aNamedGraphs = theContext.getScopeIds(theScan.getScope(), theScan.getContext());
		final TriplePatternStatistics aStats = theContext.getReader().getStatistics().getTriplePatternStatistics();
		final Cardinality aBase = aStats.estimate(theContext.getReader(), theScan.getSubject(), theScan.getPredicate(),
				Expressions.variable(Integer.MAX_VALUE), aNamedGraphs);

		// For example, a scan cardinality of 10 over a base of 1000 gives 0.01. A zero base yields
		// 0 instead of dividing by zero.
		return Doubles.compare(aBase.value(), 0) == 0 ? 0 : theScan.getCardinality().value() / aBase.value();
	}

	/**
	 * Get the selectivity of the subject of the specified scannnode. The selectivity is defined as the ratio of
	 * number of triples that would be scanned if the subject of the scan node was changed to a variable. (i.e. would decrease).
	 *
	 * @param theScan
	 * @param theContext
	 * @return
	 */
	private static double getBoundSubjectSelectivity(final ScanNode theScan, final CostingContext theContext) {
		final long[] aNamedGraphs = theContext.getScopeIds(theScan.getScope(), theScan.getContext());
		final TriplePatternStatistics aStats = theContext.getReader().getStatistics().getTriplePatternStatistics();
		final Cardinality aBase = aStats.estimate(theContext.getReader(), Expressions.variable(Integer.MAX_VALUE),
		                                                 theScan.getPredicate(), theScan.getObject(), aNamedGraphs);

		// The same ratio as for the object. IO_BASE_COST is 1, so it does not change the value.
		return Doubles.compare(aBase.value(), 0) == 0 ? 0 : IO_BASE_COST * theScan.getCardinality().value() / aBase.value();
	}

	/**
	 * Gets the cost of a {@link ScanNode} in the context-first order (including the estimated number of contexts) using the
	 * costing information in the specified context.
	 *
	 * If the node does not have known cardinality it will be set. If the node is scanning an unknown graph then the cost
	 * will be the number of triples to scan (as with {@link #getNaiveScanCost(ScanNode)}) plus an estimted cost of skipping
	 * to the next context for each context in the scan.
	 *
	 * @param theScan
	 *
	 * @return the estimated cost
	 */
	double getContextFirstCost(final ScanNode theScan) {
		return getContextFirstCost(theScan, mCostingContext);
	}

	/**
	 * Gets the cost of a {@link ScanNode} in the context last order
	 *
	 * @param theScan
	 *
	 * @return the estimated cost
	 */
	double getContextLastCost(final ScanNode theScan) {
		return getContextLastCost(theScan, mCostingContext);
	}

	private static double getContextFirstCost(final ScanNode theScan, final CostingContext theCostingContext) {
		// The naive cost is infinite without a known cardinality, so it is filled in first.
		if (!theScan.getCardinality().isKnown()) {
			setScanCardinality(theScan, theCostingContext);
		}

		double aNaiveCost = getNaiveScanCost(theScan);

		// With a constant graph, or with all of S, P and O unbound, no per-graph skip cost is
		// added.
		if ((theScan.getContext() != null && theScan.getContext().isConstant()) ||
		    (theScan.getSubject().isVariable() && theScan.getPredicate().isVariable() && theScan.getObject().isVariable())) {
			return aNaiveCost;
		}

		long aContextCount;
		// A restricted dataset only skips over the graphs in scope; otherwise every distinct graph
		// in the database is counted.
		if (PlanUtil.isRestrictedActiveGraph(theCostingContext.getCachedActiveGraph().getQueryDataset(), theScan.getContext())) {
			aContextCount = theCostingContext.getScopeIds(theScan.getScope(), theScan.getContext()).length;
		}
		else {
			aContextCount = theCostingContext.getDistinctContexts();
		}

		final double aSkipCost = 2.0;

		// For example, 10 graphs and a naive cost of 1000 give 1 * 10 * 2 + 1000 = 1020.
		return IO_BASE_COST * aContextCount * aSkipCost + aNaiveCost;
	}

	private static double getContextLastCost(final ScanNode theScan, final CostingContext theCostingContext) {

		// In this branch the scan's cardinality is filled in if needed, and the cost is the naive
		// scan cost.
		if (!PlanUtil.isRestrictedActiveGraph(theCostingContext.getCachedActiveGraph().getQueryDataset(), theScan.getContext())) {
			if (!theScan.getCardinality().isKnown()) {
				setScanCardinality(theScan, theCostingContext);
			}

			return getNaiveScanCost(theScan);
		}
		else {
			final TriplePatternStatistics aStats = theCostingContext.getReader().getStatistics().getTriplePatternStatistics();

			// For a restricted dataset the cost is estimated over all graphs, and the scan's own
			// cardinality is left as it is.
			return IO_BASE_COST * adjustForCountingIndex(aStats.estimate(theCostingContext.getReader(), theScan, () -> ID.ALL_GRAPHS), theScan.getOrder(), theCostingContext.getReader()).value();
		}
	}


	/**
	 * Estimates the irreducible costs associated with retrieving a plan's results. This metric is used
	 * to compute the cost of an iteration over the plans's results.
	 *
	 * @param theNode the plan to cost
	 * @return the irreducible cost
	 */
	public static double getIrreducibleCost(final PlanNode theNode) {
		IrreducibleCostVisitor aVisitor = new IrreducibleCostVisitor();
		theNode.accept(aVisitor);
		return aVisitor.getIrreducibleCost();
	}

	/**
	 * Computes the cost of a {@link PlanNode} including the naive cost of the required sort
	 * operations. This is useful when costing operators that do not preserve sort order (e.g. skipping joins).
	 *
	 * @param theNode
	 *
	 * @return total (incremental) cost
	 */
	static double costWithSort(final PlanNode theNode) {
		return theNode.getCost() + sortCost(theNode);
	}

	/**
	 * Calculates the (incremental) sort cost for a plan with known cardinality.
	 *
	 * @param theNode
	 *
	 * @return the incremental cost
	 */
	private static double sortCost(final PlanNode theNode) {
		final double aCard = theNode.getCardinality().value();

		// An empty input costs nothing, and this also avoids log2(0), which is negative infinity.
		if (Doubles.compare(aCard, 0) == 0) {
			return 0;
		}

		// The factor jumps from 1 to 10 at exactly BIG_SORT_INPUT. For example, 2,000,000 items
		// give 10 * 2 = 20.
		final double aPenalty = aCard < BIG_SORT_INPUT ? 1 : SORT_PENALTY * aCard / BIG_SORT_INPUT; //penalize sorting more than 1M items
		// For example, 1024 items under the threshold add 0.1 * 1 * 1024 * 10 = 1024 to the
		// iteration cost.
		return iterationCost(theNode) + MEM_BASE_COST * aPenalty * aCard * DoubleMath.log2(aCard);
	}

	/**
	 * Returns a cost penalty factor for inaccurate cardinalities. When the cardinality is at least possibly off and
	 * has at least {@link #BIG_TABLE_SIZE} items the penalty is the cardinality divided by {@link #BIG_TABLE_SIZE},
	 * otherwise it is {@link #IO_BASE_COST}.
	 */
	private static double getPenaltyForInaccuracy(final Cardinality theCardinality) {
		// For example, a possibly-off cardinality of 5,000,000 gives a penalty of 5. Accurate or
		// small inputs get 1.
		if (theCardinality.accuracy().compareTo(Accuracy.POSSIBLY_OFF) >= 0 && theCardinality.value() >= BIG_TABLE_SIZE) {
			return IO_BASE_COST * theCardinality.value() / BIG_TABLE_SIZE;
		}

		return IO_BASE_COST;
	}

	public double getVarMultiplicity(final PlanNode theNode, final int theVar) {
		return mVisitor.getVariableMultiplicity(theNode, theVar);
	}

	/**
	 * Estimates the cost of the specified join as the sum of the probabilistic inner join and cross-product operations.
	 *
	 * @param theJoinType the type of join operation to perform
	 * @param theOuterType            whether to use an {@link OuterType} join
	 * @param theLeft      left (build) operator (hash depending on theOuterType. if outer join, preserve the outer)
	 * @param theRight     right (probe) operator (hash depending on theOuterType. If outer join and hashing right then preserve the outer)
	 * @param theJoinCardinality the expected join cardinality
	 *
	 * @return the cost
	 */
	public static double joinCost(final JoinType theJoinType,
	                              final OuterType theOuterType,
	                              final PlanNode theLeft,
	                              final PlanNode theRight,
	                              final double theJoinCardinality) {
		return joinCost(theJoinType, theOuterType, theLeft, theRight, theJoinCardinality, 1, 1);
	}

	static double joinCost(final JoinType theJoinType,
	                       final OuterType theOuterType,
	                       final PlanNode theLeft,
	                       final PlanNode theRight,
	                       final double theJoinCardinality,
	                       final double theLeftJoinKeyMultiplicity,
	                       final double theRightJoinKeyMultiplicity) {
		double aInnerJoinCost = 0;
		// The join cardinality is capped at the cross product of the inputs. NestedLoop and Bind
		// below use the uncapped value.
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
				// Only the right operand's merge cost is scaled, by the left key multiplicity. The
				// public overload passes 1 for both multiplicities, so the scaling has no effect
				// there.
				aInnerJoinCost = mergeJoinOperandCost(theJoinCardinality, theLeft) + mergeJoinOperandCost(theJoinCardinality, theRight) * theLeftJoinKeyMultiplicity;
				break;
			case NestedLoop:
				aInnerJoinCost = nestedLoopJoinCost(theLeft, theRight) + defaultCrossCost(theJoinCardinality);
				break;
			case Bind:
				aInnerJoinCost = bindJoinCost(theLeft, theRight) + defaultCrossCost(theJoinCardinality);
				break;
			default:
				break;
		}

		// An outer join is never costed below its left input.
		return theOuterType != OuterType.None ? Math.max(aInnerJoinCost, theLeft.getCost()) : aInnerJoinCost;
	}

	/**
	 * Estimates the cost of a {@link BindJoinPlanNode} that uses index lookups and a bound query
	 * to execute each binding.
	 *
	 * @param theLeft
	 * @param theRight
	 *
	 * @return estimated cost
	 */
	private static double bindJoinCost(final PlanNode theLeft, final PlanNode theRight) {
		// The penalty is 50 when the left cardinality is less accurate than PROBABLY_ACCURATE.
		double aPenalty = theLeft.getCardinality().accuracy().compareTo(Accuracy.PROBABLY_ACCURATE) > 0 ? 50 : IO_BASE_COST;
		final Pair<Integer, Integer> aSizePair = sizeOf(theRight);
		// Optimizing the bound right side is paid once. The per-binding cost is multiplied by the
		// left cardinality, and the penalty scales both.
		return iterationCost(theLeft) + aPenalty * (optimizationCost(aSizePair.first) + theLeft.getCardinality().value() * boundIterationCost(theLeft, theRight));
	}

	/**
	 * Estimate the cost of approximating a single iteration of theRight for each binding of theLeft.
	 *
	 * @param theLeft
	 * @param theRight
	 *
	 * @return estimated cost
	 */
	private static double boundIterationCost(final PlanNode theLeft, final PlanNode theRight) {
		final Pair<Integer, Integer> aSizePair = sizeOf(theRight);
		final double aIrreducible = getIrreducibleCost(theRight);
		// For example, a right side of 3 nodes with 2 scans gives 3 * 500 + 2 * 2000 = 5500 per
		// binding. If the right side has an irreducible cost, 1.1 × its cost divided by the left
		// rows is added.
		return aSizePair.first * BIND_JOIN_TRANSLATION_COST +
		       aSizePair.second * SCAN_INIT_COST +
		       (aIrreducible > 0 ? 1.1 * theRight.getCost() / theLeft.getCardinality().value() : 0);
	}

	/**
	 * Estimates the cost of optimizing a {@link PlanNode} with the specified size.
	 *
	 * @param theNodeSize
	 *
	 * @return estimated optimization cost
	 */
	private static double optimizationCost(final int theNodeSize) {
		// The cost is quadratic in the node count: 4 nodes give 3000 * 16 = 48,000.
		return OPTIMIZATION_COST * Math.pow(theNodeSize, 2);
	}

	/**
	 * Counts the nodes and the scans in a {@link PlanNode}.
	 * @param theNode
	 * @return the number of nodes and the number of scans
	 */
	private static Pair<Integer, Integer> sizeOf(final PlanNode theNode) {
		final MutableInt aScanCount = new MutableInt(0);
		final MutableInt aNodeCount = new MutableInt(0);

		theNode.accept(new BasePlanNodeVisitor() {

			@Override
			protected void defaultVisit(final PlanNode theNode) {
				aNodeCount.increment();
			}

			@Override
			public void visit(final PropertyPathPlanNode theNode) {
				// Property path nodes also count the nodes of their path, so the scans inside it
				// are included.
				defaultVisit(theNode);
				theNode.getPath().accept(this);
			}

			@Override
			public void visit(final ScanNode theNode) {
				defaultVisit(theNode);
				aScanCount.increment();
			}
		});

		return Pair.create(aNodeCount.getValue(), aScanCount.getValue());
	}

	/**
	 * Cross joins a cost model which assumes a cost of {@link Costs#MEM_BASE_COST} per item for creating the cross product.
	 *
	 * @param theCardinality
	 * @return estimated cost
	 */
	private static double defaultCrossCost(final double theCardinality) {
		return MEM_BASE_COST * theCardinality;
	}

	/**
	 * Estimate the cost of a naryjoin to avoid opening scan nodes.
	 *
	 * @param theNaryJoinNode
	 *
	 * @return
	 */
	static double naryJoinCost(final NaryJoinPlanNode theNaryJoinNode) {
		double aResult = 0;

		switch (theNaryJoinNode.getJoinType()) {
			case Merge:
				final Cardinality aJoinCard = theNaryJoinNode.getCardinality();

				for (PlanNode aChild : theNaryJoinNode.getChildNodes()) {
					aResult += mergeJoinOperandCost(aJoinCard.value(), aChild);
				}

				return aResult;
			default:
				throw new UnsupportedOperationException("Only merge n-ary joins supported at the moment");
		}
	}

	/**
	 * Estimates the cost of "resetting" a PlanNode for the purpose of iterating over theOp for multiple values of theLeft
	 * argument of a join (e.g. hash join, nested loop join). Currently, a reset for a node with N scans is N * {@link com.selrobex.drasator.plan.Costs#SCAN_RESET_COST}.
	 *
	 * @param theOp
	 *
	 * @return estimated cost
	 */
	private static double resetCost(final PlanNode theOp) {
		final Pair<Integer, Integer> aSizes = sizeOf(theOp);

		// For example, 3 scans give 150.
		return SCAN_RESET_COST * aSizes.second;
	}

	/**
	 * Compute the cost of a nested loop join: (irreducible cost of maintaining both inputs) + left * iteration(right)
	 *
	 * @param theLeft left operand
	 * @param theRight right operand
	 * @return estimated cost
	 */
	private static double nestedLoopJoinCost(final PlanNode theLeft, final PlanNode theRight) {
		final double aRightIrreducibleCost = getIrreducibleCost(theRight);
		// The right side's irreducible cost is paid once, and only its reducible part plus a reset
		// is paid for each left row.
		return iterationCost(theLeft) + aRightIrreducibleCost + theLeft.getCardinality().value() * (iterationCost(theRight) - aRightIrreducibleCost + resetCost(theRight));
	}

	/**
	 * Iterates over the non-hashed operator and looks up each of its items in the hashed operator, which needs to be reset
	 * for the lookups. A penalty is applied when the left operator has more than {@link #BIG_TABLE_SIZE} items.
	 *
	 * @param theType the outer join type, which decides the hashed operator
	 * @param theLeft left operand
	 * @param theRight right operand
	 * @return estimated cost though this doesn't incorporate the penalty for join with unknown cardinality
	 */
	private static double directHashJoinCost(final OuterType theType, final PlanNode theLeft, final PlanNode theRight) {
		// The penalty follows the left input's cardinality whichever side is hashed. 3,000,000
		// left rows give 3, and anything under BIG_TABLE_SIZE gives 1.
		final double aPenalty = Math.max(IO_BASE_COST, theLeft.getCardinality().value() / BIG_TABLE_SIZE); //incur in-memory hashtable penalty >1M items
		final PlanNode aHashed = getHashedOperator(theType, theLeft, theRight);
		final PlanNode aNonHashed = getNonHashedOperator(theType, theLeft, theRight);

		// This is a product of four factors, not a sum: non-hashed rows × reset cost / 2 × lookup
		// cost / 2. For example, 100 rows, a hashed side with 2 scans (reset 100) and a lookup
		// cost of 8 give 100 * 100 / 2 * 8 / 2 = 20,000, plus the hashed side's irreducible cost.
		return iterationCost(aNonHashed) + aPenalty * aNonHashed.getCardinality().value() * resetCost(aHashed) / 2.0 * lookupCost(aHashed) / 2.0 + getIrreducibleCost(aHashed);
	}

	private static double graceHashJoinCost(final PlanNode theLeft, final PlanNode theRight) {
		// The hash table built over the right side holds at most this many rows.
		final long aTableMaxSize = 2 * BIG_INPUT;
		final Cardinality aRightCard = theRight.getCardinality();

		if (!aRightCard.isKnown()) {
			// An unknown right cardinality makes the whole join cost infinite.
			return UNKNOWN_COST;
		}

		// The left input is re-read once per right partition of at most aTableMaxSize rows, but
		// its irreducible cost is counted once. A right side of 5,000,000 rows gives ceil(2.5) = 3
		// iterations, so 2 extra irreducible costs are taken off.
		final int aLeftIterations = (int) Math.ceil(aRightCard.value() / aTableMaxSize);
		final double aLeftIrreducible = getIrreducibleCost(theLeft);

		return aLeftIterations * theLeft.getCost()
		       + getPartialHashTableCost(theRight)
		       - Math.max(0, aLeftIterations - 1) * aLeftIrreducible;
	}

	private static double getPartialHashTableCost(final PlanNode theRight) {
		final long aMaxTableSize = 2 * BIG_INPUT;
		final long aCardinality = (long) theRight.getCardinality().value();
		if (aCardinality <= 0) {
			return theRight.getCost();
		}
		final long aFullIterations = aCardinality / aMaxTableSize;
		final long aRemainder = aCardinality % aMaxTableSize;

		// The right side's cost per row, times the rows held over all partitions. For 5,000,000
		// rows this is 2 full tables of 2,000,000 plus a remainder of 1,000,000, which is
		// 5,000,000 rows.
		return theRight.getCost() / aCardinality * (aFullIterations * aMaxTableSize + aRemainder);
	}

	/**
	 * Hash join implementation that builds a hash table from the hashed operator and iterates over the non-hashed one.
	 *
	 * @param theLeft
	 * @param theRight
	 * @return estimated cost though this doesn't take into account unknown cardinality join
	 */
	private static double materializedHashJoinCost(final OuterType theType, final PlanNode theLeft, final PlanNode theRight) {
		final PlanNode aHashed = getHashedOperator(theType, theLeft, theRight);
		final PlanNode aNonHashed = getNonHashedOperator(theType, theLeft, theRight);

		// The final term is 1.1 per left row, whichever side is hashed.
		return hashTableCost(aHashed) + iterationCost(aNonHashed) + 1.1 * theLeft.getCardinality().value();
	}

	private static PlanNode getHashedOperator(final OuterType theType, final PlanNode theLeft, final PlanNode theRight) {
		// Only LeftHashedOuter hashes the left input; every other type hashes the right.
		return theType == OuterType.LeftHashedOuter ? theLeft : theRight;
	}

	private static PlanNode getNonHashedOperator(final OuterType theType, final PlanNode theLeft, final PlanNode theRight) {
		return theType == OuterType.LeftHashedOuter ? theRight : theLeft;
	}

	/**
	 * Take the log of unskip-able lookups assuming they can be skipped lineraly.
	 *
	 * @param theNode operator to skip over
	 *
	 * @return estimated cost
	 */
	private static double lookupCost(final PlanNode theNode) {
		final double aSkippingOpacity = SkippingOpacityCoefficient.get(theNode);

		// An opacity of 1 pays the full cost; an opacity of 0 pays log2 of the cost, floored at 1.
		// For example, cost 1024 and opacity 0.25 give 256 + 0.75 * 10 = 263.5.
		return aSkippingOpacity * theNode.getCost() + (1 - aSkippingOpacity) * Math.max(IO_BASE_COST, DoubleMath.log2(theNode.getCost()));
	}

	/**
	 * Penalty for building, inserting items into the hash table. The penalty grows with the number of items
	 * in the table per {@link #BIG_TABLE_SIZE}. HASH_PENALTY is the lowest penalty.
	 *
	 * @param theTableCardinality
	 *
	 * @return the penalty
	 */
	private static double hashTablePenalty(final Cardinality theTableCardinality) {
		// HASH_PENALTY is the floor. For example, 25,000,000 rows give 25, and any table under
		// 10,000,000 rows gives 10.
		return Math.max(HASH_PENALTY, theTableCardinality.value() / BIG_TABLE_SIZE);
	}

	/**
	 * Compute cost of building the hash table AND scanning the hashed node.
	 *
	 * @param theOp
	 *
	 * @return
	 */
	private static double hashTableCost(final PlanNode theOp) {
		return iterationCost(theOp) * hashTablePenalty(theOp.getCardinality());
	}

	/**
	 * Cost of iterating over an operator: the operator's cost * the penalty for an inaccurate cardinality.
	 *
	 * @param theOp
	 *
	 * @return
	 */
	private static double iterationCost(final PlanNode theOp) {
		return theOp.getCost() * getPenaltyForInaccuracy(theOp.getCardinality());
	}

	/**
	 * Estimate the cost to do a merge join of theLeft and theRight.
	 * If both inputs support seeking then skipping behavior will be
	 * used.
	 *
	 * @param theLeft          left input
	 * @param theRight         right input
	 * @param theCardinality   expected join cardinality (i.e. max skips)
	 *
	 * @return estimated cost
	 *
	 */
	private static double mergeJoinCost(final PlanNode theLeft, final PlanNode theRight, final double theCardinality) {
		return mergeJoinOperandCost(theCardinality, theLeft) + mergeJoinOperandCost(theCardinality, theRight);
	}

	/**
	 * Estimate the cost needed to "skip" over the merge join operand.
	 *
	 * @param theJoinCardinality the max advance distance
	 * @param theOperand         the operand over which to skip
	 *
	 * @return the cost
	 */
	private static double mergeJoinOperandCost(final double theJoinCardinality, final PlanNode theOperand) {
		if (theOperand.getCardinality().value() == 0) {
			// an empty operand costs nothing
			return 0;
		}

		// For example, a join cardinality of 100 over 1000 operand rows gives 0.1. With a
		// reducible cost of 900 this is 90 plus 810 × opacity.
		final double aNonSkippedRatio = Math.min(1, theJoinCardinality / theOperand.getCardinality().value()); // percentage of non-skipped cost/cardinality
		final double aIrreducibleCost = getIrreducibleCost(theOperand);
		final double aReducibleCost = theOperand.getCost() - aIrreducibleCost;

		return aIrreducibleCost + aNonSkippedRatio * aReducibleCost + (1 - aNonSkippedRatio) * aReducibleCost * SkippingOpacityCoefficient.get(theOperand);
	}

	/**
	 * Estimate the cost needed for a service join node
	 * @param theRight           right input
	 * @param theJoinCardinality the expected cardinality of the join
	 * @return cost
	 */
	private static double serviceJoinCost(final PlanNode theRight, final double theJoinCardinality) {
		final double totalCard = theJoinCardinality + theRight.getCardinality().value();
		// For example, a join cardinality of 100 and 50 right rows give 100 + 150 * 5 + the right
		// side's cost.
		return REMOTE_PENALTY + totalCard * REMOTE_SCALE + theRight.getCost();
	}

	/**
	 * Returns a coefficient between 0 and 1 which approximates how much of a plan node has to be traversed rather than
	 * skipped over when skipping through it.
	 */
	private static class SkippingOpacityCoefficient extends ReturnValuePlanNodeVisitor<Double> {
		static double get(final PlanNode theNode) {
			return new SkippingOpacityCoefficient().computeValue(theNode);
		}

		@Override
		protected void defaultVisit(final PlanNode theNode) {
			// Nodes without a rule are treated as fully skippable.
			mValue = 0.0;
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode theNode) {
			theNode.getLeft().accept(this);
			double aCost = mValue;

			theNode.getRight().accept(this);
			// A binary node is the plain average of its two sides.
			mValue = (mValue + aCost) / 2.0;
		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			double aCost = 0;
			int aLength = 0;

			for (PlanNode aChild : theNode.getChildNodes()) {
				aChild.accept(this);
				aCost += mValue;
				++aLength;
			}

			mValue = aCost / aLength;
		}

		@Override
		public void visit(final DirectHashJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final NestedLoopJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final BindJoinPlanNode theNode) {
			mValue = forLookupJoin(theNode);
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			// The fraction of input rows the filter removes: 200 kept out of 1000 gives 0.8.
			mValue = 1 - theNode.getCardinality().value() / theNode.getArg().getCardinality().value();
		}

		private double forLookupJoin(final JoinPlanNode theNode) {
			// The left side's share of all input rows: 100 left and 900 right give 0.1.
			return theNode.getLeft().getCardinality().value() / (theNode.getLeft().getCardinality().value() + theNode.getRight().getCardinality().value());
		}
	}

	private static final class CostingVisitor extends BasePlanNodeVisitor {

		private final CostingContext mContext;

		/**
		 * When false, known cardinalities are kept and nodes with known cost and cardinality are
		 * not revisited.
		 */
		private boolean mCostAll = false;

		private CostingVisitor(final CostingContext theContext) {
			mContext = theContext;
		}

		void setCostAll(final boolean theCostAll) {
			mCostAll = theCostAll;
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			unaryCost(theNode);

			Cardinality aCardinality;
			final FindResult<Exists> aResult = Expressions.find(theNode.getConstraint(), Expressions.is(Exists.class));
			if (aResult.isFound()) {
				final PlanNode aBody = aResult.get().getNode();
				final Set<Integer> aKeys = Sets.intersection(theNode.getArg().getAllVars(), aBody.getAllVars());
				// NOT EXISTS over a body that shares no variables is estimated at 1 row. Plain
				// EXISTS keeps the filtered node's cardinality.
				if (aKeys.isEmpty()) {
					// Body shares no variables with the filtered node
					aCardinality = aResult.getParent() instanceof Not ? Cardinality.of(1, Accuracy.POSSIBLY_OFF) : theNode.getArg().getCardinality();
				}
				else {
					// Body shares variables with the filtered node, estimate via a join on one of them
					JoinPlanNode aJoin = PlanNodes.join()
						.joinKey(aKeys.iterator().next())
						.left(theNode.getArg())
						.right(aBody)
						.build();

					// This join exists only to read its cardinality. Costing it may also visit the
					// arg and the body if their cost or cardinality is unknown.
					visitJoin(aJoin);

					// NOT EXISTS keeps the rows with no match, floored at 1. For example, 1000 arg
					// rows with 300 join rows give 700.
					aCardinality = aResult.getParent() instanceof Not
						? Cardinality.of(Math.max(1.0, theNode.getArg().getCardinality().value() - aJoin.getCardinality().value()), Accuracy.POSSIBLY_OFF)
						: aJoin.getCardinality();
				}
			}
			else {

				final double aSelectivity = FilterSelectivityEstimator.estimateSelectivity(mContext.getReader(), mContext.getPlanVarInfo(), theNode.getConstraint());
				final Cardinality aArgCardinality = theNode.getArg().getCardinality();

				// For example, a selectivity of 0.1 on 5000 rows gives 500. The accuracy is never
				// better than POSSIBLY_OFF.
				aCardinality = Cardinality.of(aSelectivity * aArgCardinality.value(), Accuracy.takeLessAccurate(aArgCardinality.accuracy(), Accuracy.POSSIBLY_OFF));
			}

			theNode.setCardinality(aCardinality);
			// This overrides the arg cost set by unaryCost. A filter costs 10% more than its
			// input.
			theNode.setCost(1.1 * theNode.getArg().getCost());
		}

		@Override
		public void visitJoin(final JoinPlanNode theNode) {
			visitIfNeeded(theNode.getLeft());
			visitIfNeeded(theNode.getRight());

			// Cardinality is estimated on a copy without alternative join keys, but the cost below
			// uses the original node and its single join key.
			final JoinPlanNode aJoin = OptimizerUtil.hasAlternativeJoinKeys(theNode) ? OptimizerUtil.eliminateAlternativeKeys(theNode) : theNode;

			// A known cardinality is kept unless the whole plan is being recosted. The cost is
			// always recomputed.
			if (mCostAll || !aJoin.getCardinality().isKnown()) {
				theNode.setCardinality(getJoinCardinality(aJoin));
			}

			theNode.setCost(Costs.joinCost(theNode.getJoinType(), theNode.getOuterType(), theNode.getLeft(), theNode.getRight(), theNode.getCardinality().value(),
			                               getVariableMultiplicity(theNode.getLeft(), theNode.getJoinKey()), getVariableMultiplicity(theNode.getRight(), theNode.getJoinKey())));
		}

		private double getVariableMultiplicity(final PlanNode theNode, final int theVar) {
			double aDistinctValues = new DistinctValuesEstimator(theVar, theNode, mContext.getReader()) {

				@Override
				long getDistinctPredicates() {
					return mContext.getDistinctPredicates();
				}

				@Override
				long getDistinctContexts() {
					return mContext.getDistinctContexts();
				}
			}.estimate();

			// Rows per distinct value, at least 1. For example, 1000 rows with 50 distinct values
			// give 20. A distinct estimate of 0 is treated as 1.
			return Math.max(1, theNode.getCardinality().value() / Math.max(1, aDistinctValues));
		}

		@Override
		public void visit(final NaryJoinPlanNode theNode) {
			naryVisit(theNode);
			theNode.setCardinality(getNaryJoinCardinality(theNode))
			       .setCost(Costs.naryJoinCost(theNode));
		}

		private Cardinality getNaryJoinCardinality(final NaryJoinPlanNode theJoin) {
			return mContext.getJoinCardinalityEstimator().estimateNaryJoinCardinality(mContext.getReader(), theJoin);
		}

		private Cardinality getJoinCardinality(final JoinPlanNode theJoin) {
			// A service operand estimates the join itself. The left side is checked first.
			if (theJoin.getLeft().getType() == PlanNodeType.Service) {
				return ((ServicePlanNode) theJoin.getLeft()).getQuery().estimateJoinCardinality(mContext, theJoin.getRight(), theJoin.getJoinKey());
			}
			else if (theJoin.getRight().getType() == PlanNodeType.Service) {
				return ((ServicePlanNode) theJoin.getRight()).getQuery().estimateJoinCardinality(mContext, theJoin.getLeft(), theJoin.getJoinKey());
			}

			return mContext.getJoinCardinalityEstimator().estimateJoinCardinality(mContext.getReader(), theJoin, mContext.getPlanVarInfo());
		}

		private Cardinality getScopeCardinality(final ScopeNode theScope) {
			return mContext.getReader().getStatistics().getCardinality(theScope.getAllNodes(), mContext.getReader());
		}

		private Cardinality getSimpleScopeCardinality(final ScopeNode theScope) {
			double aCard = 0;

			for (PlanNode aNode : theScope.getAllNodes()) {
				aCard += aNode.getCardinality().value();
			}

			// The sum of the child cardinalities, always marked PROBABLY_OFF.
			return Cardinality.of(aCard, Accuracy.PROBABLY_OFF);
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			unaryCost(theNode);
			theNode.setCardinality(theNode.getArg().getCardinality());
			// The cardinality is unchanged. The cost is the input's cost plus the cost of sorting
			// it.
			theNode.setCost(Costs.costWithSort(theNode.getArg()));
		}

		@Override
		public void visit(final ReasoningPlanNode theNode) {
			unaryVisit(theNode);

			switch (theNode.getReasoningOpType()) {
				case TOP:
					ReasoningCosts.estimateTop(theNode, mContext);
					break;
				case Hybrid_Property:
					ReasoningCosts.estimatePropertyNode(theNode, mContext); // falls through to the type estimation
				case Hybrid_Type:
				case Hybrid_Type_Direct:
					ReasoningCosts.estimateTypeNode(theNode, mContext);
					break;
				default:
					ReasoningCosts.defaultEstimate(theNode);
					break;
			}
		}

		@Override
		public void visit(final ScanNode theNode) {
			if (!theNode.getCardinality().isKnown() || mCostAll) {
				setScanCardinality(theNode, mContext);
			}

			// Context-first orders add a skip cost for each graph.
			theNode.setCost(theNode.getOrder().isContextFirst() ? getContextFirstCost(theNode, mContext) : getContextLastCost(theNode, mContext));
		}

		@Override
		public void visit(final ScopeNode theNode) {
			naryVisit(theNode);

			if (mCostAll || !theNode.getCardinality().isKnown()) {
				theNode.setCardinality(mContext.isEstimateScopes() ? getScopeCardinality(theNode) : getSimpleScopeCardinality(theNode));
			}
			// A scope's cost is always set to UNKNOWN_COST, even once its cardinality is known.
			theNode.setCost(UNKNOWN_COST);
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			unaryCost(theNode);
			theNode.setCardinality(theNode.getArg().getCardinality());
			theNode.setCost(Costs.costWithSort(theNode.getArg()));
		}

		@Override
		public void visit(final UnionPlanNode theNode) {
			binaryCost(theNode);
		}

		@Override
		public void visit(final PathPlanNode theNode) {
			theNode.getPath().accept(this);
			if (theNode.getPathStart() instanceof PatternPathTerminal) {
				((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
			}
			if (theNode.getPathEnd() instanceof PatternPathTerminal) {
				((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
			}

			theNode.setCardinality(Cardinality.of(getPathCardinality(theNode), Accuracy.POSSIBLY_OFF));
			theNode.setCost(1.1 * theNode.getCardinality().value());
		}

		private double getPathCardinality(final PathPlanNode thePathNode) {
			double aStartCardinality = thePathNode.getPathStart().accept(new PathTerminalVisitor<Double>() {
				@Override
				public Double visit(final VariablePathTerminal theTerminal) {
					return thePathNode.getPath().getCardinality().value();
				}

				@Override
				public Double visit(final ConstantPathTerminal theTerminal) {
					return 1.0;
				}

				@Override
				public Double visit(final PatternPathTerminal theTerminal) {
					return theTerminal.getPattern().getCardinality().value();
				}
			});

			// For example, 50 start rows give 5,000 for a shortest path and 50,000 otherwise. A
			// constant start counts as 1.
			return (thePathNode.isShortest() ? 100.0 : 1000.0) * aStartCardinality;
		}

		@Override
		public void visit(final PropertyPathPlanNode theNode) {
			final PlanNode aPath = theNode.getPath();
			if (theNode.getPath() != null) {
				visitIfNeeded(aPath);

				double aRecursionDepth = 2; // TODO come up with a better way of estimating the recursion depth
				// The assumed depth of 2 doubles both the cardinality and the cost of the path.
				double aCardinality = aRecursionDepth * aPath.getCardinality().value();
				double aCost = aRecursionDepth * aPath.getCost();

				// zero-length paths with unbound start and end also produce the start nodes, which are either the
				// given start nodes or an estimate of all the nodes in the graph
				if (theNode.getMinLength() == 0 && !theNode.getPathStart().isConstant() && !theNode.getPathEnd().isConstant()) {
					PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
					double aZeroLengthCard;
					if (aEvalInfo.getPathStartNodes() != null) {
						visitIfNeeded(aEvalInfo.getPathStartNodes());
						// Given start nodes replace the path estimate rather than adding to it.
						aCardinality = aEvalInfo.getPathStartNodes().getCardinality().value();
						aZeroLengthCard = aCardinality;
					}
					else {
						// Only the object count is halved. For example, 1000 subjects and 400
						// objects give 1200.
						double aAllNodesCard = mContext.getDistinctSubjects() + mContext.getDistinctObjects() / 2;
						aCardinality += aAllNodesCard;
						aZeroLengthCard = aAllNodesCard;
					}

					// Each row produced at length zero adds one I/O unit.
					aCost += IO_BASE_COST * aZeroLengthCard;
				}

				theNode.setCardinality(Cardinality.of(aCardinality, Accuracy.takeLessAccurate(aPath.getCardinality().accuracy(), Accuracy.PROBABLY_ACCURATE)))
				       .setCost(aCost);
			}
		}

		@Override
		public void visit(final PropertyFunctionPlanNode theNode) {
			unaryVisit(theNode);
			try {
				PropertyFunctions.estimate(theNode, mContext);
			}
			catch (PlanException e) {
				// On failure the node keeps the cost and cardinality copied from its arg by
				// unaryVisit.
				LOGGER.error("There was an error estimating the property function cost/cardinality", e);
			}
		}

		@Override
		protected void unaryVisit(final UnaryPlanNode theOldNode) {
			unaryCost(theOldNode);
		}

		@Override
		public void visit(final ProjectionPlanNode theNode) {
			unaryVisit(theNode);
			theNode.setCost(theNode.getArg().getCost());
			theNode.setCardinality(theNode.getArg().getCardinality());
		}

		@Override
		public void visit(final SingletonNode theNode) {
			theNode.setCost(0.0);
			theNode.setCardinality(Cardinality.of(1.0));
		}

		@Override
		public void visit(final SlicePlanNode theNode) {
			unaryVisit(theNode);
			theNode.setCost(theNode.getArg().getCost());

			// For example, 100 rows, offset 30 and limit 50 give min(50, 70) = 50. An offset past
			// the end gives 0, and a limit of -1 means no limit.
			double aCard = Math.max(0, theNode.getArg().getCardinality().value() - theNode.getOffset());
			if (theNode.getLimit() != -1) {
				aCard = Math.min(theNode.getLimit(), aCard);
			}
			theNode.setCardinality(Cardinality.of(aCard));
		}

		@Override
		public void visit(final ReducedPlanNode theNode) {
			unaryVisit(theNode);
			theNode.setCost(theNode.getArg().getCost());
			theNode.setCardinality(theNode.getArg().getCardinality());
		}

		@Override
		public void visit(final EmptyNode theNode) {
			theNode.setCost(0.0);
			theNode.setCardinality(Cardinality.of(0.0));
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			unaryVisit(theNode);

			if (mCostAll || !theNode.getCardinality().isKnown()) {
				PlanNode aArg = theNode.getArg();

				double aEstimation = -1;

				// Only a single-variable input gets a distinct-values estimate. A non-positive
				// estimate falls back to the input's cardinality.
				if (aArg.getAllVars().size() == 1) {
					aEstimation = new DistinctValuesEstimator(aArg.getAllVars().iterator().next(), aArg, mContext.getReader()).estimate();
				}

				theNode.setCardinality(aEstimation > 0 ? Cardinality.of(Math.min(aEstimation, aArg.getCardinality().value()), Accuracy.POSSIBLY_OFF) : aArg.getCardinality());
			}

			// Sorted input is deduplicated at 10% over its cost; otherwise a hash table is built.
			if (theNode.getArg().getSortType().isSorted()) {
				theNode.setCost(1.1 * theNode.getArg().getCost());
			}
			else {
				theNode.setCost(Costs.hashTableCost(theNode.getArg()));
			}
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			unaryVisit(theNode);

			if (mCostAll || !theNode.getCardinality().isKnown()) {
				PlanNode aArg = theNode.getArg();

				double aEstimation = -1;
				Accuracy aAccuracy = Accuracy.ACCURATE;

				// Grouping over 2 of 4 variables with 1000 rows gives 500. When every variable is
				// grouped, the input's cardinality is kept.
				if (theNode.getGroupVars().isEmpty()) { // Special case the count(*) where there's no variables
					aEstimation = 1;
				}
				else if (theNode.getGroupVars().size() == 1) {
					aEstimation = new DistinctValuesEstimator(theNode.getGroupVars().iterator().next(), aArg, mContext.getReader()).estimate();
					aAccuracy = Accuracy.POSSIBLY_OFF;
				}
				else if (theNode.getGroupVars().size() < aArg.getAllVars().size()) { // (#grouping vars/#all vars) * arg card
					aEstimation = (1.0 * theNode.getGroupVars().size() / aArg.getAllVars().size()) * aArg.getCardinality().value();
					// The accuracy comes from this node's current cardinality, not from the arg.
					aAccuracy = theNode.getCardinality().accuracy();
				}

				// Cost is only recomputed together with cardinality; otherwise the node keeps the
				// arg cost set by unaryVisit.
				theNode.setCost(hashTableCost(theNode.getArg()));
				theNode.setCardinality(aEstimation > 0 ? Cardinality.of(Math.min(aEstimation, aArg.getCardinality().value()), aAccuracy) : aArg.getCardinality());
			}
		}

		@Override
		public void visit(final ServicePlanNode theNode) {
			final ServiceQuery q = theNode.getQuery();
			final Cardinality card = q.estimateCardinality(mContext);
			theNode.setCardinality(card);

			// For example, 200 remote rows give 100 + 200 * 5 = 1100.
			double serviceQueryCost = REMOTE_PENALTY + card.value() * REMOTE_SCALE;
			theNode.setCost(serviceQueryCost);
		}

		@Override
		public void visit(final ServiceJoinPlanNode theNode) {
			final PlanNode arg = theNode.getArg();
			// The arg is always visited here, whether or not its cost is known.
			arg.accept(this);

			theNode.getServiceNode().accept(this);
			final ServiceQuery q = theNode.getServiceNode().getQuery();

			// Join key 0 is passed to the service estimate.
			final Cardinality joinCardinality = q.estimateJoinCardinality(mContext, arg, 0);
			theNode.setCardinality(joinCardinality);
			theNode.setCost(serviceJoinCost(theNode.getArg(), joinCardinality.value()));
		}

		@Override
		public void visit(final BindPlanNode theNode) {
			unaryVisit(theNode);
			theNode.setCost(theNode.getArg().getCost());
			theNode.setCardinality(theNode.getArg().getCardinality());
		}

		@Override
		public void visit(final UnnestPlanNode theNode) {
			// as a bind: the array sizes are not known before evaluation
			unaryVisit(theNode);
			theNode.setCost(theNode.getArg().getCost());
			theNode.setCardinality(theNode.getArg().getCardinality());
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode theNode) {
			binaryCost(theNode);
		}

		@Override
		public void visit(final ValuesPlanNode theNode) {
			// A fixed cost of one I/O unit, with one row per binding.
			theNode.setCost(IO_BASE_COST);
			theNode.setCardinality(Cardinality.of(theNode.getBindings().size()));
		}

		@Override
		public void visit(final MinusPlanNode theNode) {
			super.binaryVisit(theNode);
			// A minus never yields more rows than its left side, and the merge case uses that as
			// the join cardinality.
			theNode.setCardinality(theNode.getLeft().getCardinality());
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
				default:
					break;
			}
		}

		private void unaryCost(final UnaryPlanNode theNode) {
			visitIfNeeded(theNode.getArg());

			theNode.setCost(theNode.getArg().getCost())
			       .setCardinality(theNode.getArg().getCardinality());
		}

		private void binaryCost(final BinaryPlanNode theNode) {
			visitIfNeeded(theNode.getLeft());
			visitIfNeeded(theNode.getRight());
			Cardinality aLeftCard = theNode.getLeft().getCardinality();
			Cardinality aRightCard = theNode.getRight().getCardinality();
			Accuracy aAccuracy = Accuracy.takeLessAccurate(aLeftCard.accuracy(), aRightCard.accuracy());
			// A binary node without its own rule sums both costs and cardinalities, with the less
			// accurate accuracy of the two.
			theNode.setCost(theNode.getLeft().getCost() + theNode.getRight().getCost())
			       .setCardinality(Cardinality.of(aLeftCard.value() + aRightCard.value(), aAccuracy));
		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			for (PlanNode aChild : theNode.getChildNodes()) {
				visitIfNeeded(aChild);
			}
		}

		private void visitIfNeeded(final PlanNode theNode) {
			// A node is revisited when recosting everything, or when its cardinality or cost is
			// unknown.
			if (mCostAll || !theNode.getCardinality().isKnown() || !PlanNodes.isKnownCost(theNode.getCost())) {
				theNode.accept(this);
			}
		}
	}

	private static class FirstSolutionCostVisitor extends BasePlanNodeVisitor {
		private double mCost = UNKNOWN_COST;

		private double getMinimalCost(final PlanNode theNode) {
			return getIrreducibleCost(theNode);
		}

		@Override
		protected void defaultVisit(final PlanNode theNode) {

			if (PlanNodes.isKnownCost(theNode.getCost()) && theNode.getCardinality().isKnown()) {
				mCost = Math.min(theNode.getCost() == 0 ? 0 : theNode.getCost() / theNode.getCardinality().value(), getMinimalCost(theNode));
			}
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			// A materialized hash join pays for its whole right input before the first result.
			mCost = theNode.getRight().getCost();
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			// A cardinality of 0 gives the arg cost; 0.5 doubles it; 1 or more leaves it as is.
			// The result is capped by the node's irreducible cost.
			mCost = Math.min(Doubles.compare(0, theNode.getCardinality().value()) == 0 ? theNode.getArg().getCost() : theNode.getArg().getCost() / Math.min(1.0, theNode.getCardinality().value()), getMinimalCost(theNode));
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			final double aCardinality = theNode.getArg().getCardinality().value();
			// A sort must consume its whole input before the first result.
			mCost = theNode.getArg().getCost() + aCardinality * DoubleMath.log2(aCardinality);
		}
	}

	private static class IrreducibleCostVisitor extends BasePlanNodeVisitor {

		private double mCost = 0;

		@Override
		protected void defaultVisit(final PlanNode theNode) {
			// Streaming nodes have no up-front cost.
			mCost = 0;
		}

		@Override
		protected void binaryVisit(final BinaryPlanNode theNode) {
			theNode.getLeft().accept(this);
			double aCost = mCost;
			theNode.getRight().accept(this);
			mCost += aCost;
		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			double aCost = 0;
			for (PlanNode aChild : theNode.getChildNodes()) {
				aChild.accept(this);
				aCost += mCost;
			}
			mCost = aCost;
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			theNode.getLeft().accept(this);
			// The hash table over the right side is built before any result is produced.
			mCost += hashTableCost(theNode.getRight());
		}

		@Override
		public void visit(final GraceHashJoinPlanNode theNode) {
			theNode.getLeft().accept(this);

			final double aCardinality = theNode.getRight().getCardinality().value();

			// Only the first partition of up to 2,000,000 right rows is built up front. For
			// example, 5,000,000 rows give 40% of the right side's cost.
			mCost += theNode.getRight().getCost() * Math.min(2 * BIG_TABLE_SIZE, aCardinality) / aCardinality;
		}

		@Override
		public void visit(final BindJoinPlanNode theNode) {
			// The right side's irreducible cost is spread over the left rows and added to the
			// current total.
			mCost += Costs.getIrreducibleCost(theNode.getRight()) / theNode.getLeft().getCardinality().value();
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			// Blocking operators count their whole cost as irreducible.
			mCost = theNode.getCost();
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			mCost = theNode.getCost();
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			mCost = theNode.getCost();
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			mCost = theNode.getCost();
		}

		/*package*/ double getIrreducibleCost() {
			return mCost;
		}
	}

	public static final class CostingContext {

		enum CacheKey {
			General,
			JoinKey
		}

		private final JoinCardinalityEstimator mJoinCardinalityEstimator;

		private final IndexReader mReader;
		private final ConnectableConnection mConnection;

		private final boolean mEstimateScopes;

		private final PlanVarInfo mVarInfo;

		private final CachedActiveGraph mCachedActiveGraph;

		/**
		 * -1 means not yet loaded. Each count is read from the index size statistics on first use
		 * and then cached for this context.
		 */
		private long mDistinctSubjects = -1;
		private long mDistinctPredicates = -1;
		private long mDistinctObjects = -1;
		private long mDistinctContexts = -1;

		private CostingContext(final IndexReader theReader,
		                       final ConnectableConnection theConnection,
		                       final PlanVarInfo theVarInfo,
		                       final boolean theEstimateScopes,
		                       final CachedActiveGraph theScopeCache) {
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

		long getDistinctPredicates() {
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

		long getDistinctContexts() {
			if (mDistinctContexts < 0) {
				mDistinctContexts = mReader.getStatistics().getIndexSizeStatistics().getIndexSize(mReader, IndexOrder.C);
			}

			return mDistinctContexts;
		}
	}

	public static final class CostBuilder {
		private final IndexReader mReader;
		private final ConnectableConnection mConnection;
		private boolean mEstimateScopes = false;
		private PlanVarInfo mPlanVarInfo = PlanVarInfo.EMPTY;
		private final CachedActiveGraph mCachedActiveGraph;

		private CostBuilder(final IndexReader theReader,
		                    final ConnectableConnection theConnection,
		                    final CachedActiveGraph theCachedActiveGraph) {
			mReader = theReader;
			mConnection = theConnection;
			mCachedActiveGraph = theCachedActiveGraph;
		}

		/**
		 * The new builder copies every setting of an existing context.
		 */
		private CostBuilder(final CostingContext theContext) {
			mReader = theContext.getReader();
			mConnection = theContext.getConnection();
			mPlanVarInfo = theContext.getPlanVarInfo();
			mCachedActiveGraph = theContext.getCachedActiveGraph();
			mEstimateScopes = theContext.isEstimateScopes();
		}

		public CostBuilder info(final PlanVarInfo thePlanVarInfo) {
			mPlanVarInfo = thePlanVarInfo;
			return this;
		}

		public CostBuilder estimateScopes() {
			mEstimateScopes = true;
			return this;
		}

		/**
		 * Every build creates a fresh context with a new join estimator and empty distinct-count
		 * caches.
		 */
		public Costs build() {
			return new Costs(new CostingContext(mReader, mConnection, mPlanVarInfo, mEstimateScopes, mCachedActiveGraph));
		}
	}
}
