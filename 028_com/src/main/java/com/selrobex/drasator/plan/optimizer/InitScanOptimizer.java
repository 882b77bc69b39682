package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.IndexOrderSelection;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Chooses the index order and sort type of each scan from its bound positions, context and named
 * graphs.
 */
public class InitScanOptimizer extends AbstractPlanNodeOptimizer {

  @Override
  protected OptimizingVisitor createOptimizingVisitor(final IndexReader theReader,
                                                      final PlanVarInfo theVarInfo) {
    return new Visitor(theVarInfo, theReader);
  }

  protected class Visitor extends OptimizingVisitor {

    protected Collection<Integer> mPreferredSortKeys = NO_SORT_PREFERENCE;
    protected final PlanVarInfo mPlanVarInfo;
    protected final IndexReader mReader;
    private final long mSingleContext;

    public Visitor(PlanVarInfo thePlanVarInfo, IndexReader theReader) {
      mPlanVarInfo = thePlanVarInfo;
      mReader = theReader;
      // The index's single context is read once, so each visitor uses the value that was current
      // when it was created.
      mSingleContext = mReader.getContextIndex().getSingleContext();
    }

    @Override
    protected PlanNode transform(ScanNode theNode) {
      boolean aSingleContext = isOnlyContext(theNode);
      SortType aInitialSortType = getInitialSortType(theNode, aSingleContext);
      IndexOrderSelection aOrderSelection = PlanUtil.selectOrder(mReader.getOrders(), theNode.getSubject(), theNode.getPredicate(),
                                           theNode.getObject(), theNode.getContext(),
                                           theNode.getNamedGraphs(), aInitialSortType, mPlanVarInfo, aSingleContext);
      return theNode.toBuilder().order(aOrderSelection.getIndexOrder())
              .sortType(aOrderSelection.getSortType())
              .build();
    }

      /**
       * Gets an initial {@link SortType} for the specified node. When the context is a variable that the possible
       * sort type is compatible with, and the sort type has more than one key, the costs of putting the context
       * first or last are compared: if one is much larger than the other, the context is removed from the sort type
       * or the node is sorted by the context alone.
       *
       * @param theNode the current unoptimized {@link ScanNode}.
       * @param theSingleContext indicates if the scan is over the single context of the index.
       * @return a potential initial sort type
       */
    private SortType getInitialSortType(ScanNode theNode, boolean theSingleContext) {

        SortType aInitialSortType = PlanUtil.getPossibleSortType(mReader.getOrders(), theNode.getSubject(),
                theNode.getPredicate(), theNode.getObject(), theNode.getContext(), theSingleContext, mPlanVarInfo);

        // This only applies when the context is an unbound variable that the candidate sort type
        // can be keyed on.
        if (theNode.getContext() != null && theNode.getContext().isVariable() && !theNode.getContext().isConstant() && aInitialSortType.isCompatible(theNode.getContext().getName())) {
            final int MIN_RATIO = 10;

            double aContextFirstCost = Costs.getContextFirstCost(theNode, mReader);
            // With a single sort key there is nothing to reorder, so the context-last cost is not
            // computed.
            if (aInitialSortType.getSortKeys().size() > 1) {
                double aContextLastCost = Costs.getContextLastCost(theNode, mReader);

                // The costs must differ by more than a factor of 10 to change anything. With a
                // context-first cost of 500 and a context-last cost of 20, 500 > 200, so the
                // context is dropped from the keys. With 150 and 20 the sort type is kept.
                if (aContextFirstCost > MIN_RATIO * aContextLastCost) {
                    aInitialSortType = aInitialSortType.minus(theNode.getContext().getName());
                } else if (aContextLastCost > MIN_RATIO * aContextFirstCost) {
                    aInitialSortType = SortType.by(theNode.getContext().getName());
                }
            }
        }

        return aInitialSortType;
    }

    /**
     * True only for a constant, non-wildcard context equal to the index's single context. A null
     * or variable context is compared as -1.
     */
    protected boolean isOnlyContext(ScanNode theNode) {

      long aContext = ((theNode.getContext() != null) && theNode.getContext().isConstant())
              ? theNode.getContext().getIndex() : -1;

      return !ID.isWildcard(aContext) && (mSingleContext == aContext);
    }

    @Override
    protected boolean madeConstantSpecificTransformation() {
      return false;
    }

  }
  /**
   * This is a shared immutable empty set, so a visitor that wants preferred keys must assign a new
   * collection rather than add to it.
   */
  private static final Set<Integer> NO_SORT_PREFERENCE = Collections.emptySet();
}
