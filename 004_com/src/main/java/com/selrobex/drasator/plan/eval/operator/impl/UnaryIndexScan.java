/*
 * Scans a unary index order for one term, with an optional context term. Each count entry becomes
 * a solution that binds the non-constant term and context, with the entry's count as its
 * multiplicity. The constructor picks the term for the order and decides from the sort key whether
 * skipTo moves by that term, by context, or not at all. It also prepares one reusable skip target
 * and builds a Scan over an index iterator. computeNext and computeSkipTo each check for
 * cancellation and then delegate to that Scan, whose single solution object is returned on every
 * step.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableUnaryCount;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

final class UnaryIndexScan extends AbstractScanOperator {

    /**
     * Term at the position chosen by the order in the constructor. getSubject returns it whichever
     * position that is.
     */
    private final QueryTerm mVariable;

    private final  QueryTerm mContext;

    /**
     * The index order
     */
    private final IndexOrder mOrder;

    /**
     * The set of variables
     */
    private Set<Integer> mVars;

    /**
     * The set of named graphs, if any, which constrain these scans
     */
    private final long[] mNamedGraphs;

    private final Scan<UnaryCount> mScan;

    /**
     * Decides how skipTo seeks in the index: by the term, by context, or not at all. It is fixed
     * at construction from the sort key.
     */
    private final ScanOperator.SkipBy mSkipBy;

    // reusing the object upon skipping
    private final MutableUnaryCount mSkipTarget;

    UnaryIndexScan(final ExecutionContext theExecutionContext,
                   final IndexOrder theOrder,
                   final int theSortKey,
                   final QueryTerm theSubject,
                   final QueryTerm thePredicate,
                   final QueryTerm theObject,
                   final QueryTerm theContext,
                   final long[] theNamedGraphs) throws OperatorException {
        super(theExecutionContext, SortType.by(theSortKey));

        // Each group of orders maps to one of the three terms, and any other order is rejected, so
        // this scan cannot be built for a non-unary order.
        switch(theOrder) {
            case S:
            case SC:
            case S_NOC:
                mVariable = theSubject;
                break;
            case P:
            case PC:
            case P_NOC:
                mVariable = thePredicate;
                break;
            case O:
            case OC:
            case O_NOC:
                mVariable = theObject;
                break;
            default:
                throw new AssertionError("Invalid unary order: " + theOrder);
        }

        mOrder = theOrder;
        mContext = theContext;
        mNamedGraphs = theNamedGraphs;

        assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);

        mSkipBy = getSkipBy(mOrder, theSortKey, mVariable, mContext);
        // A constant term is fixed in the skip target, so getSkipTarget overwrites only the
        // varying part. A variable term starts at 0.
        mSkipTarget = UnaryCounts.mutable(mVariable.isConstant() ? mVariable.getIndex() : 0L, 0L);

        // Here we always compare to a specific context or do unconstrained scan. For reused object,
        // therefore, we make sure to set the context to the right value
        if (mContext != null && mContext.isConstant()) {
            mSkipTarget.setContext(mContext.getIndex());
        } else if (Arrays.equals(mNamedGraphs, ID.ALL_NAMED_GRAPHS)) {     // don't allow skipping to default graph
            mSkipTarget.setContext(-2L);
        }

        // The scan's solution has slots only for the non-constant term and context returned by
        // getVars.
        mScan = createScan(mExecutionContext.getSolutionFactory().variables(getVars()).newSolution());
    }

    /**
     * Example: with sort key 4 and a term named 4 the result is X. If the context is also named 4,
     * C wins only on a context-first order. An unsorted key returns NONE at once.
     */
    private ScanOperator.SkipBy getSkipBy(IndexOrder theOrder, int theSortKey, QueryTerm theX, QueryTerm theContext) {
        ScanOperator.SkipBy aSkipBy = ScanOperator.SkipBy.NONE;

        if (theSortKey == SortType.UNSORTED.getSingleSortKey()) {
            return ScanOperator.SkipBy.NONE;
        }

        if (theSortKey == theX.getName()) {
            aSkipBy = ScanOperator.SkipBy.X;
        }

        if (theContext != null && theSortKey == theContext.getName()) {
            // if skipping on x was not yet chosen go with context; otherwise if the index order is context-first, choose context
            aSkipBy = aSkipBy == ScanOperator.SkipBy.NONE ? ScanOperator.SkipBy.C : (theOrder.isContextFirst() ? ScanOperator.SkipBy.C : aSkipBy);
        }
        return aSkipBy;
    }

    /**
     * Overwrites and returns the same shared object on each call, so one target must be fully used
     * before the next is requested. A NONE scan throws, because skipping was ruled out at
     * construction.
     */
    UnaryCount getSkipTarget(final Solution theSolution) {
        switch(mSkipBy) {
            case C:
                mSkipTarget.setContext(theSolution.get(mContext.getName()));
                break;
            case NONE:
                throw new IllegalStateException("This scan is not supposed to skip");
            case X:
                mSkipTarget.setX(theSolution.get(mVariable.getName()));
                break;
            default:
                throw new IllegalStateException("Invalid skipping attempt for a unary index scan: " + mSkipBy.toString());
        }

        return mSkipTarget; // object reuse
    }

    private Scan<UnaryCount> createScan(final Solution theMutableSolution) {
        // first case
        if (mContext != null && !mContext.isConstant() && !mVariable.isConstant() && mContext.getName() == mVariable.getName()) {
            return new GenericFilteredScan<UnaryCount>(initIter(), theMutableSolution, mSkipBy) {
                @Override
                boolean checkFilterCondition(UnaryCount theElement) {
                    return theElement.getX() == theElement.getContext();
                }

                @Override
                UnaryCount getSkipTarget(Solution theSolution, ScanOperator.SkipBy theSkipBy) {
                    return UnaryIndexScan.this.getSkipTarget(theSolution);
                }

                @Override
                void elementToSolution(UnaryCount theElement) {
                    solution.set(mVariable.getName(), theElement.getX());
                    solution.set(mContext.getName(), theElement.getContext());
                    solution.setMultiplicity(theElement.getCount());
                }
            };
        }

        // general case
        return new Scan<UnaryCount>(initIter(), theMutableSolution) {
            @Override
            protected Solution skipTo(Solution theSoln) throws OperatorException {
                // An exhausted seek closes the iterator and ends this operator's data instead of
                // returning a solution.
                UnaryCount aNext = mIter.skipTo(UnaryIndexScan.this.getSkipTarget(theSoln));
                if (aNext == null) {
                    mIter.close();
                    return UnaryIndexScan.this.endOfData();
                } else {
                    set(aNext);
                    return solution;
                }
            }

            @Override
            protected void set(UnaryCount theValue) {
                // Constant terms are not written, since they have no slot in the solution.
                if (!mVariable.isConstant()) {
                    solution.set(mVariable.getName(), theValue.getX());
                }

                if (mContext != null && !mContext.isConstant()) {
                    solution.set(mContext.getName(), theValue.getContext());
                }

                solution.setMultiplicity(theValue.getCount());
            }
        };
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public QueryTerm getSubject() {
        return mVariable;
    }

    @Override
    public QueryTerm getPredicate() {
        return null;
    }

    @Override
    public QueryTerm getObject() {
        return null;
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    @Override
    public long[] getNamedGraphs() {
        return mNamedGraphs;
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    @Override
    public String toString() {
        return "UnaryIndexScan("+ mVariable + (mContext == null ? "" : ", " + mContext) + ")";
    }

    @Override
    public Set<Integer> getVars() {
        // Built once and cached, so later calls return the same set.
        if (mVars == null) {
            mVars = Sets.newHashSetWithExpectedSize(2);
            if (mVariable != null && !mVariable.isConstant()) {
                mVars.add(mVariable.getName());
            }

            if (mContext != null && !mContext.isConstant()) {
                mVars.add(mContext.getName());
            }
        }

        return mVars;
    }

    private SkippingIterator<UnaryCount> initIter() {
        final IndexReader aReader = getReader();

        // Counts are requested only when the reader lists this order among its orders.
        IteratorBuilder<UnaryCount> aBuilder = IteratorBuilder.create(getReader(), 
                                                                      mOrder, 
                                                                      aReader.getOrders().contains(mOrder) ? IteratorBuilder.CountsRequired.Yes : IteratorBuilder.CountsRequired.No);

        // The first position is given the term's index, and entries are limited to mNamedGraphs.
        return aBuilder.first(mVariable.getIndex()).contexts(mNamedGraphs).iterator();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        if (! mScan.hasNext()) {
            return endOfData();
        }

        // The scan writes the entry into its shared solution. The same object is therefore
        // returned each time, and a caller that keeps a solution must copy it.
        mScan.next();
        return mScan.solution;
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        checkCanceled();

        Solution aNext = mScan.skipTo(theSoln);

        // A null result marks this operator as finished before null is returned.
        if (aNext == null) {
            endOfData();
        }

        return aNext;
    }

    @Override
    protected void performReset() throws OperatorException {
        // Reset only rewinds the scan; mSkipBy, the skip target and the cached variables keep
        // their values.
        mScan.reset();
    }

    @Override
    public void close() {
        super.close();
        mScan.close();
    }
}
