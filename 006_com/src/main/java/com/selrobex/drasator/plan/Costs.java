/*
 * Estimates cardinality and cost for the nodes of a query plan tree by walking it with a visitor
 * and writing the results back onto the nodes. Callers get a Costs object through the builder or
 * the static assignCost and assignAllCosts helpers, then call costOf, which hands the tree's root
 * to the private CostingVisitor. Each visit method derives a node's values from its children's
 * cost and cardinality, using IndexReader statistics for scans, filters and joins, so children
 * must hold values before their parents read them. A separate visitor turns an already-costed plan
 * into an estimate of the cost to reach the first solution.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.statistics.EstimateCardinality;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.TransformHashJoinsToMergeJoins;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cost assignment to a plan.
*/
public final class Costs {
  private static final Logger LOGGER = LoggerFactory.getLogger(Costs.class);
  private final CostingVisitor mVisitor;
  private Costs(final CostingVisitor theVisitor) {
    mVisitor = theVisitor;
  }
  /**
   * Cost a plan. This method can be called many times for different plans with the same Costs object.
   *
   * @param theNode the plan we are costing
   * @return the same node with every operation in the plan costed.
   */
  public <T extends PlanNode> T costOf(final T theNode) {
    // The same visitor, and so the same join-cardinality cache, is reused on every call made on
    // this object.
    theNode.accept(mVisitor);
    return theNode;
  }
  /**
   * Returns a rough estimate (or minimum) estimates on the cost of getting the first solution to the query.
   *
   * @param theNode an optimized/costed plan
   * @return a cost to get the first solution.
   */
  public static double getFirstSolutionCost(final PlanNode theNode) {
    final FirstSolutionCostVisitor aVisitor = new FirstSolutionCostVisitor();
    theNode.accept(aVisitor);
    // The visitor starts at Double.MAX_VALUE, so a plan whose visit sets nothing reports the
    // maximum cost.
    return aVisitor.mCost;
  }
  /**
   * Cost the plan node tree which does not need intermediate partial results, i.e.
   * intermediate puts in the costed node tree will not have their costs assigned.
   */
  public static <T extends PlanNode> T assignCost(final IndexReader theReader, final PlanNode theNode) {
    return assignCost(theReader, theNode, null);
  }
  /**
   * Cost the plan node tree which does not need intermediate partial results, i.e.
   * intermediate puts in the costed node tree will not have their costs assigned.
   */
  public static <T extends PlanNode> T assignCost(final IndexReader theReader, final PlanNode theNode, PlanVarInfo theInfo) {
    // Children of unary and binary nodes are not re-visited here, so their current cost and
    // cardinality are read as they stand; the unchecked cast hands back the same node typed as the
    // caller expects.
    return (T) newBuilder(theReader, theInfo).alwaysAssignScanCosts().build().costOf(theNode);
  }
  /**
   * The tree that will be used to run the query.
   *
   */
  public static <T extends PlanNode> T assignAllCosts(final IndexReader theReader, final PlanNode theNode, PlanVarInfo theInfo) {
    // Adding assignChildCosts makes unary and binary nodes visit their children first, so the tree
    // is recosted bottom-up.
    return (T) newBuilder(theReader, theInfo).alwaysAssignScanCosts().assignChildCosts().build().costOf(theNode);
  }
  public static CostsBuilder newBuilder(final IndexReader theReader, final PlanVarInfo theInfo) {
    return new CostsBuilder(theReader, theInfo);
  }
  public static final class CostsBuilder {
    private final IndexReader mReader;
    private final PlanVarInfo mVarInfo;
    /**
     * Defaults: scans are re-estimated, children are not re-visited, and join cardinalities are
     * not cached.
     */
    private boolean mAlwaysAssignScanCost = true;
    private boolean mAssignChildCosts = false;
    private boolean mCacheLastJoins = false;
    private CostsBuilder(final IndexReader theReader, final PlanVarInfo theInfo) {
      mReader = theReader;
      mVarInfo = theInfo;
    }
    public CostsBuilder assignChildCosts() {
      mAssignChildCosts = true;
      return this;
    }
    public CostsBuilder cacheRecentJoinCardinalities() {
      mCacheLastJoins = true;
      return this;
    }
    public CostsBuilder alwaysAssignScanCosts() {
      mAlwaysAssignScanCost = true;
      return this;
    }
    public CostsBuilder avoidDuplicateScanCosts() {
      mAlwaysAssignScanCost = false;
      return this;
    }
    public Costs build() {
      return new Costs(new CostingVisitor(mReader, mVarInfo, mAlwaysAssignScanCost, mAssignChildCosts, mCacheLastJoins));
    }
  }
  private static final class CostingVisitor extends BasePlanNodeVisitor {
    private final JoinCardinalityEstimator mJoinCardinalityEstimator = new JoinCardinalityEstimator();
    private final IndexReader mReader;
    private final boolean mAlwaysAssignScanCost;
    private final boolean mAssignChildCosts;
    private final boolean mCacheJoinCards;
    private final PlanVarInfo mVarInfo;
    /**
     * Bounded cache keyed by the (left, right) child pair; it is insertion-ordered, so once it
     * holds more than 1000 entries the oldest inserted entry is evicted after each put.
     */
    private final Map<Pair<PlanNode, PlanNode>, Double> mCachedCardinalities =
      new LinkedHashMap<Pair<PlanNode, PlanNode>, Double>(16, 0.75f) {
        private static final long serialVersionUID = 1L;
        @Override
        protected boolean removeEldestEntry(final java.util.Map.Entry<Pair<PlanNode, PlanNode>, Double> eldest) {
          return mCachedCardinalities.size() > 1000;
        }
      };
    private CostingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo, final boolean theAssignScanCost, final boolean theAssignAll, final boolean theCacheLastJoins) {
      mReader = theReader;
      mAlwaysAssignScanCost = theAssignScanCost;
      mAssignChildCosts = theAssignAll;
      mCacheJoinCards = theCacheLastJoins;
      mVarInfo = theVarInfo;
    }
    @Override
    public void visit(final FilterPlanNode theNode) {
      // Sets cost and cardinality from the argument first, visiting the argument only when child
      // costs are assigned.
      unaryCost(theNode);
      FindResult<Exists> aResult = ValueProviders.find(theNode.getCondition(), ValueProviders.is(Exists.class));
      if (aResult.isFound()) {
        // Costs the subplan inside the EXISTS condition that find returns, so the selectivity
        // estimate below can read its values.
        aResult.get().getNode().accept(this);
      }
      // Cardinality scales the argument's by the condition's selectivity, e.g. 0.1 × 2000 rows =
      // 200, while cost stays the argument's.
      double aSelectivity = FilterSelectivityEstimator.estimateSelectivity(mReader, mVarInfo, theNode.getCondition());
      // an exists can also have highly selective things in it.
      theNode.setCardinality(aSelectivity * theNode.getArg().getCardinality());
      theNode.setCost(theNode.getArg().getCost());
    }
    @Override
    public void visit(final JoinPlanNode theNode) {
      binaryVisit(theNode);
      // Cardinality must be set before cost: every join cost formula reads
      // theJoin.getCardinality(), so swapping the chained calls would cost against the sum left by
      // binaryCost.
      theNode
        .setCardinality(getJoinCardinality(theNode))
        .setCost(joinCost(theNode));
    }
    @Override
    public void visit(NaryJoinPlanNode theNode) {
      naryVisit(theNode);
      // Same order rule as binary joins, since naryJoinCost reads the cardinality set just before
      // it.
      theNode
        .setCardinality(getNaryJoinCardinality(theNode))
        .setCost(naryJoinCost(theNode));
    }
    private double getNaryJoinCardinality(NaryJoinPlanNode theJoin) {
      try {
        return mJoinCardinalityEstimator.estimateJoinCardinality(mReader, theJoin);
      }
      catch(IndexException e) {
        LOGGER.warn("There was an error getting statistics.", e);
        // Falls back to the worst-case estimate when statistics cannot be read, so costing still
        // completes.
        return mJoinCardinalityEstimator.worstCaseCardinalityEstimation(theJoin);
      }
    }
    private double naryJoinCost(final NaryJoinPlanNode theNaryJoinNode) {
      double aResult = 0.0;
      switch (theNaryJoinNode.getJoinType()) {
        case Merge:
          double aJoinCard = theNaryJoinNode.getCardinality();
          for (PlanNode aChild : theNaryJoinNode.getChildNodes()) {
            // Each operand is charged only for the share of it the merge has to read.
            aResult += mergeJoinOperandCost(aJoinCard, aChild);
          }

          break;
        // Hash and loop n-ary joins are rejected rather than costed.
        default:throw new UnsupportedOperationException("Only merge n-ary joins supported at the moment");
      }
      return aResult;
    }
    private double joinCost(final JoinPlanNode theJoin) {
      // A join type not listed in the switch leaves this at 0.0.
      double aInnerJoinCost = 0.0;
      switch (theJoin.getJoinType()) {
        case Merge:
          aInnerJoinCost = mergeJoinCost(theJoin);
          break;
        case Hash:
          aInnerJoinCost = hashJoinCost(theJoin);
          break;
        case Loop:
          aInnerJoinCost = loopJoinCost(theJoin);
          break;
      }
      // An outer join keeps every left row, so its cost is never below the left child's cost.
      return theJoin.isOuter() ? Math.max(aInnerJoinCost, theJoin.getLeft().getCost()) : aInnerJoinCost;
    }
    private double loopJoinCost(final JoinPlanNode theJoin) {
      double LOOP_COST_FACTOR = 10;
      // Nested-loop cost is the product of both sides scaled by ten, e.g. left cost 5 and right
      // cost 20 give 10 × 5 × 20 = 1000.
      return LOOP_COST_FACTOR * theJoin.getLeft().getCost() * theJoin.getRight().getCost();
    }
    private double hashJoinCost(final JoinPlanNode theNode) {
      // we might be able to do a merge
      int aJoinKey = theNode.getJoinKey();
      PlanNode aLeft = theNode.getLeft();
      PlanNode aRight = theNode.getRight();
      double aMergeJoinCost = Double.MAX_VALUE;
      // we do the largest operation first as a merge join. Notice that the cardinality of the smaller one is the
      // bottle neck and we can get sequential IO on that! This means that we don't penalize the larger operation
      // as much as we penalize the smaller opeatio.
      if (TransformHashJoinsToMergeJoins.possible(aRight, aLeft, aJoinKey, theNode.getCardinality())) {
        aMergeJoinCost = mergeJoinCost(theNode) + (aRight.getCardinality() * Math.log(aRight.getCardinality()));
      }
      else if (TransformHashJoinsToMergeJoins.possible(aLeft, aRight, aJoinKey, theNode.getCardinality())) {
        aMergeJoinCost = mergeJoinCost(theNode) + (aLeft.getCardinality() * Math.log(aLeft.getCardinality()));
      }
      // we'll also compare this with a hash join!
      PlanNode aBigger = null;
      PlanNode aSmaller;
      // On equal cardinalities the left is treated as the bigger side and the right builds the
      // hash table.
      if (theNode.getLeft().getCardinality() >= theNode.getRight().getCardinality()) {
        aSmaller = theNode.getRight();
        aBigger = theNode.getLeft();
      }
      else {
        aSmaller = theNode.getLeft();
        aBigger = theNode.getRight();
      }
      // Hash cost is a table on the smaller side plus twice the bigger side's cost, e.g. smaller
      // cost 50 under 100000 rows gives 10 × 50 = 500, bigger cost 1000 adds 2000, total 2500; the
      // cheaper of this and any merge cost wins, with Double.MAX_VALUE meaning no merge option.
      double aCost = Math.min(hashTableCost(aSmaller) + 2 * (iterationCost(aBigger)), aMergeJoinCost);
      return aCost;
    }
    private double hashTableCost(final PlanNode theOp) {
      // The penalty is 10 below 100000 rows and grows linearly from there, e.g. 250000 rows give
      // 100 × 2.5 = 250.
      final int BIG_TABLE_SIZE = 100000;
      // default to 10 as a table penalty...
      double aTableSizePenalty = theOp.getCardinality() >= BIG_TABLE_SIZE ? 100 * (theOp.getCardinality() / BIG_TABLE_SIZE) : 10.0;
      return aTableSizePenalty * theOp.getCost();
    }
    private double iterationCost(final PlanNode theOp) {
      double ITERATION_COST = 1.0;
      return ITERATION_COST * theOp.getCost();
    }
    private double mergeJoinCost(final JoinPlanNode theBuilder) {
      double aJoinCard = theBuilder.getCardinality();
      // Merge cost is the output cardinality plus each operand's partial read cost.
      return aJoinCard + mergeJoinOperandCost(aJoinCard, theBuilder.getLeft()) + mergeJoinOperandCost(aJoinCard, theBuilder.getRight());
    }
    private double mergeJoinOperandCost(final double theJoinCardinality, final PlanNode theOperand) {
      PipelineBreakerFinder aFinder = new PipelineBreakerFinder();
      double aMinOperandCost = 0.0;
      // The pipeline breaker's cost is paid in full and acts as a floor for the operand.
      theOperand.accept(aFinder);
      if (aFinder.getPipelineBreaker() != null) {
        aMinOperandCost = aFinder.getPipelineBreaker().getCost();
      }
      // The rest of the operand's cost is scaled by the fraction the join needs, capped at 1, e.g.
      // cost 1000, breaker 200, join cardinality 10, operand cardinality 100 give max(200, 800 ×
      // 0.1 = 80) = 200; with no breaker and a ratio of 0.5 the result is 500.
      return Math.max(aMinOperandCost,  (theOperand.getCost() - aMinOperandCost) *
          Math.min(1, theJoinCardinality / theOperand.getCardinality()));
    }
    private double getJoinCardinality(final JoinPlanNode theJoin) {
      try {
        if (mCacheJoinCards) {
          // Both orderings are stored on insert, so a lookup hits whichever side order the join
          // presents.
          Pair<PlanNode , PlanNode> aKey = Pair.create(theJoin.getLeft(), theJoin.getRight());
          Double aCardinality = mCachedCardinalities.get(aKey);
          if (aCardinality != null) {
            return aCardinality;
          }
        }
        double aCardinality = mJoinCardinalityEstimator.estimateJoinCardinality(mReader, theJoin, mVarInfo);
        // NaN estimates are not cached and get recomputed; worst-case fallbacks from the catch
        // block are never cached either.
        if (mCacheJoinCards && ! Double.isNaN(aCardinality)) {
          mCachedCardinalities.put(Pair.create(theJoin.getLeft(), theJoin.getRight()), aCardinality);
          mCachedCardinalities.put(Pair.create(theJoin.getRight(), theJoin.getLeft()), aCardinality);
        }
        return aCardinality;
      }
      catch(IndexException e) {
        LOGGER.warn("There was an error getting statistics.", e);
        return mJoinCardinalityEstimator.worstCaseCardinalityEstimation(theJoin);
      }
    }
    @Override
    public void visit(final OrderPlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCardinality(theNode.getArg().getCardinality());
      // Adds only ln of the cardinality to the argument's cost, e.g. 1000 rows add about 6.9.
      theNode.setCost(theNode.getArg().getCost() + Math.log(theNode.getArg().getCardinality()));
    }
    @Override
    public void visit(final ReasoningPlanNode theNode) {
      unaryVisit(theNode);
      if (theNode.getReasoningOpType() == ReasoningOperatorType.TOP) {
          // The TOP operator ignores its argument's cardinality and uses the statistics for the S
          // index order, with cost 1.25 times that.
          theNode.setCardinality(EstimateCardinality.getCardinality(mReader, IndexOrder.S));
          theNode.setCost(theNode.getCardinality() * 1.25);
      }
      else {
        // Is this erasing the child node cost?
        theNode.setCardinality(theNode.getArg().getCardinality());
        // Charges 2 per row on top of the argument's cost, e.g. 100 rows add 200.
        theNode.setCost(theNode.getArg().getCost() + theNode.getCardinality() * 2);
      }
    }
    @Override
    public void visit(final ScanNode theNode) {
      // A cardinality of -1 marks a scan not yet estimated; with avoidDuplicateScanCosts only such
      // scans are estimated, so already-costed scans keep their values.
      if (mAlwaysAssignScanCost || theNode.getCardinality() == -1) {
        double aCardinality = EstimateCardinality.getCardinality(mReader, theNode.getSubject(), theNode.getPredicate(), theNode.getObject(), theNode.getNamedGraphs());
        if (aCardinality <= 0) {
          // A cardinality estimate of 1 is the minimum...
          aCardinality = 1.0;
        }
        // Selectivities are computed only for positions bound to a value.
        if (theNode.getObject().hasValue()) {
          theNode.setBoundObjectSelectivity(getBoundObjectSelectivity(theNode));
        }
        if (theNode.getSubject().hasValue()) {
          theNode.setBoundSubjectSelectivity(getBoundSubjectSelectivity(theNode));
        }
        // A scan's cost equals its estimated cardinality.
        theNode
          .setCardinality(aCardinality)
          .setCost(aCardinality);
      }
    }
    @Override
    public void visit(final ScopeNode theNode) {
      // Scope totals sum its scans' and joined plans' values; each child is visited here whatever
      // mAssignChildCosts says.
      double cost = 0, card = 0;
      for (ScanNode aNode : theNode.getScans()) {
        aNode.accept(this);
        cost += aNode.getCost();
        card += aNode.getCardinality();
      }
      for (PlanNode aNode: theNode.getJoined()) {
        aNode.accept(this);
        cost += aNode.getCost();
        card += aNode.getCardinality();
      }

      theNode.setCost(cost).setCardinality(card);
    }
    @Override
    public void visit(final SortPlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCardinality(theNode.getArg().getCardinality());
      theNode.setCost(theNode.getArg().getCost() + theNode.getCardinality() * Math.log(theNode.getCardinality()));
    }
    @Override
    public void visit(final UnionPlanNode theNode) {
      // A union's cardinality and cost are the sums of both sides.
      binaryCost(theNode);
    }
    @Override
    public void visit(final PropertyPathPlanNode theNode) {
      PlanNode aPath = theNode.getPath();
      // A null path leaves the node's cost and cardinality unchanged.
      if (theNode.getPath() != null) {
        aPath.accept(this);
        // The path is taken to recurse twice, doubling its cardinality and cost.
        double aRecursionDepth = 2.0;
        double aCardinality = aRecursionDepth * aPath.getCardinality();
        double aCost = aRecursionDepth * aPath.getCost();

        if (theNode.getMinLength() == 0 && !theNode.getPathStart().hasValue() && !theNode.getPathEnd().hasValue()) {
          // ?a* ?b is going to ground the reflexive star with every term in the database so that's the S unif
          // cardinality plus the O cardinality
          double aAdded = EstimateCardinality.getCardinality(mReader, IndexOrder.S) +
                          (EstimateCardinality.getCardinality(mReader, IndexOrder.O) / 2);
          // The same added amount goes into both cardinality and cost.
          aCardinality += aAdded;
          aCost += aAdded;
        }
        theNode
          .setCardinality(aCardinality)
          .setCost(aCost);
      }
    }
    @Override
    protected void unaryVisit(UnaryPlanNode theOldNode) {
      // Routes base-class unary traversal through unaryCost, so children are re-visited only when
      // mAssignChildCosts is set.
      unaryCost(theOldNode);
    }
    @Override
    public void visit(ProjectionPlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCost(theNode.getArg().getCost());
      theNode.setCardinality(theNode.getArg().getCardinality());
    }
    @Override
    public void visit(SingletonNode theNode) {
      theNode.setCost(0.0);
      // the plan that is the empty solution has a cardinality of 1!
      theNode.setCardinality(1.0);
    }
    @Override
    public void visit(SlicePlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCost(theNode.getArg().getCost());
      // Offset rows are dropped first and a limit of -1 means none, e.g. 100 rows with offset 30
      // and limit 50 give min(50, 70) = 50, and offset 120 gives 0.
      double aCard = Math.max(0.0, theNode.getArg().getCardinality() - theNode.getOffset());
      if (theNode.getLimit() != -1L) {
        aCard = Math.min(theNode.getLimit(), aCard);
      }
      theNode.setCardinality(aCard);
    }
    @Override
    public void visit(ReducedPlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCost(theNode.getArg().getCost());
      theNode.setCardinality(theNode.getArg().getCardinality());
    }
    @Override
    public void visit(EmptyNode theNode) {
      theNode.setCost(0.0);
      theNode.setCardinality(1.0);
    }
    @Override
    public void visit(DistinctPlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCost(theNode.getArg().getCost());
      theNode.setCardinality(theNode.getArg().getCardinality());
    }
    @Override
    public void visit(BindPlanNode theNode) {
      unaryVisit(theNode);
      theNode.setCost(theNode.getArg().getCost());
      theNode.setCardinality(theNode.getArg().getCardinality());
    }
    @Override
    protected void binaryVisit(BinaryPlanNode theOldNode) {
      binaryCost(theOldNode);
    }
    @Override
    public void visit(ValuesPlanNode theNode) {
      theNode.setCost(1.0);
      // A VALUES block costs a flat 1.0 and yields one row per binding.
      theNode.setCardinality(theNode.getBindings().size());
    }
    @Override
    public void visit(MinusPlanNode theNode) {
      // Calls the base traversal directly, so both sides are visited regardless of
      // mAssignChildCosts.
      super.binaryVisit(theNode);
      theNode.setCost(theNode.getLeft().getCost() + theNode.getRight().getCost());
      // Subtracts the right cardinality from the left, floored at 0, e.g. 100 and 30 give 70,
      // while 30 and 100 give 0.
      theNode.setCardinality(Math.max(0.0, theNode.getLeft().getCardinality() - theNode.getRight().getCardinality()));
    }
    private void unaryCost(final UnaryPlanNode theNode) {
      // Without the flag the argument's current values are taken as already set.
      if (mAssignChildCosts) {
        super.unaryVisit(theNode);
      }
      theNode
        .setCost(theNode.getArg().getCost())
        .setCardinality(theNode.getArg().getCardinality());
    }
    private void binaryCost(final BinaryPlanNode theNode) {
      // Without the flag both children's current values are taken as already set before being
      // summed.
      if (mAssignChildCosts) {
        super.binaryVisit(theNode);
      }
      theNode
        .setCost(theNode.getLeft().getCost() + theNode.getRight().getCost())
        .setCardinality(theNode.getLeft().getCardinality() + theNode.getRight().getCardinality());
    }
    private double getBoundObjectSelectivity(final ScanNode theScan) {
      // Selectivity is the cardinality with the object bound divided by that with the object
      // replaced by Variable(-1), e.g. 5 / 500 = 0.01; a zero base yields 0 instead of dividing.
      double aBase = EstimateCardinality.getCardinality(mReader,
                                                        theScan.getSubject(),
                                                        theScan.getPredicate(),
                                                        new Variable(-1),
                                                        theScan.getNamedGraphs());
      return aBase == 0.0 ? 0.0 : (1.0 * EstimateCardinality.getCardinality(mReader,
                                                                    theScan.getSubject(),
                                                                    theScan.getPredicate(),
                                                                    theScan.getObject(),
                                                                    theScan.getNamedGraphs()))/aBase;
    }
    private double getBoundSubjectSelectivity(final ScanNode theScan) {
      // Same ratio as for the object, with the subject replaced by Variable(-1) in the base.
      double aBase = EstimateCardinality.getCardinality(mReader,
                                                        new Variable(-1),
                                                        theScan.getPredicate(),
                                                        theScan.getObject(),
                                                        theScan.getNamedGraphs());
      return aBase == 0 ? 0 : (1.0 * EstimateCardinality.getCardinality(mReader,
                                                                theScan.getSubject(),
                                                                theScan.getPredicate(),
                                                                theScan.getObject(),
                                                                theScan.getNamedGraphs()))/aBase;
    }
  }
  /**
   * Each visit overwrites mCost, so the value left is from the last visit that set it.
   */
  private static class FirstSolutionCostVisitor extends BasePlanNodeVisitor {
    private double mCost = Double.MAX_VALUE;
    @Override
    protected void defaultVisit(final PlanNode theNode) {
      // Skips nodes still at the uncosted markers Double.MAX_VALUE or -1; otherwise cost per row,
      // e.g. cost 1000 over 200 rows gives 5, and a zero cost gives 0 without dividing.
      if (theNode.getCost() != Double.MAX_VALUE && theNode.getCardinality() != -1) {
        mCost = theNode.getCost() == 0.0 ? 0.0 : (theNode.getCost() / theNode.getCardinality());
      }
    }
    @Override
    public void visit(final JoinPlanNode theNode) {
      if (theNode.getJoinType() != JoinType.Merge) {
        // Non-merge joins are charged the right side's full cost before the first result.
        mCost = theNode.getRight().getCost();
      }
      else {
        defaultVisit(theNode);
      }
    }
    @Override
    public void visit(final FilterPlanNode theNode) {
      // For cardinalities below 1 the argument's cost is divided by that fraction, e.g. 10 / 0.5 =
      // 20; at 0 or at 1 and above it is the argument's cost.
      mCost = theNode.getCardinality() == 0.0 ? theNode.getArg().getCost() :
              theNode.getArg().getCost() / Math.min(1, theNode.getCardinality());
    }
    @Override
    public void visit(final SortPlanNode theNode) {
      // A sort reads its whole input before emitting anything, so the first solution costs n·ln(n)
      // of the input, e.g. 1000 rows give about 6908.
      mCost = theNode.getArg().getCardinality() * Math.log(theNode.getArg().getCardinality());
    }
  }
}
