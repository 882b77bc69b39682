/*
 * Scans an index whose order leads with a single column (subject, predicate or object, optionally
 * with context) and turns each index entry into a solution. The public constructor picks the term
 * that matches the order and delegates. The private constructor sets the skip mode and a mutable
 * skip target, then builds a Scan whose index iterator comes from initIter. When the context and
 * the term are the same variable, a filtered scan keeps only entries whose value equals their
 * context. Otherwise a plain scan writes the variable and the context unless they are constants.
 * computeNext returns the scan's shared mutable solution, which the next call overwrites.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableUnaryCount;
import com.selrobex.drasator.index.SupportsContext;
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

/**
 * <p>
 * A scan operator that binds a single column
 * </p>
 *
 */
final class UnaryIndexScan extends AbstractScanOperator<MutableUnaryCount> {

    /**
     * The single term this scan binds. getSubject returns it whatever the index order.
     */
    private final QueryTerm mVariable;
    /**
     * Built once, over a solution that holds this scan's variables.
     */
    private final Scan<UnaryCount> mScan;

    /**
     * <p>Creates a new {@link UnaryIndexScan}.</p>
     *
     * @param theExecutionContext the execution context
     * @param theOrder          the {@link IndexOrder} to use
     * @param theSortKey        the sort key of the results
     * @param theSubject        the term used as the subject
     * @param thePredicate      the term used as the predicate
     * @param theObject         the term used as the object
     * @param theContext        the context term used for the statement lookups; may be null
     * @param theNamedGraphs      the named graphs in the active graphs set
     */
    UnaryIndexScan(final ExecutionContext theExecutionContext,
                   final IndexOrder theOrder,
                   final int theSortKey,
                   final QueryTerm theSubject,
                   final QueryTerm thePredicate,
                   final QueryTerm theObject,
                   final QueryTerm theContext,
                   final long[] theNamedGraphs) throws OperatorException {
        this(theExecutionContext, theOrder, theSortKey, getTerm(theOrder, theSubject, thePredicate, theObject), theContext, theNamedGraphs);
    }

    // The constructor above picks the term matching the index order and delegates here.
    private UnaryIndexScan(final ExecutionContext theExecutionContext,
                           final IndexOrder theOrder,
                           final int theSortKey,
                           final QueryTerm theTerm,
                           final QueryTerm theContext,
                           final long[] theNamedGraphs) throws OperatorException {
        // The skip target starts with the term's index when the term is constant, and 0 otherwise.
        // The skip mode comes from the sort key, the term and the context.
        super(theExecutionContext, SortType.by(theSortKey),
              vars(theTerm, theContext), theContext, theOrder, theNamedGraphs,
              determineSkipBy(theSortKey, theTerm, null, null, theContext),
              UnaryCounts.mutable(theTerm.isConstant() ? theTerm.getIndex() : 0, 0));
        mVariable = theTerm;
        mScan = createScan(mExecutionContext.getSolutionFactory().variables(getVars()).newSolution());
        assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);
    }

    private static QueryTerm getTerm(IndexOrder theOrder, final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
        // Each unary order selects its term: the S, P and O families, with or without context,
        // give subject, predicate and object. Any other order is rejected with an AssertionError.
        switch(theOrder) {
        case S:
        case SC:
        case S_NOC:
            return theSubject;
        case P:
        case PC:
        case P_NOC:
            return thePredicate;
        case O:
        case OC:
        case O_NOC:
            return theObject;
        default:
            throw new AssertionError("Invalid unary order: " + theOrder);
        }
    }

    UnaryIndexScan copyForTerm(final QueryTerm theFirst, final QueryTerm theContext) {
        // The copy keeps the index order and sort key, and derives its active graphs from the new
        // context.
        return new UnaryIndexScan(mExecutionContext, mOrder, mSortType.getSingleSortKey(), theFirst, theContext,
                                  getNewActiveGraph(theContext));
    }

    UnaryCount getSkipTarget(final Solution theSolution) {
        // Only the field that matches the skip mode is filled: C sets the context from the
        // solution and X sets the value. The same mutable target is returned on every call, so the
        // caller must use it before calling again. Any other mode throws.
        switch (mSkipBy) {
        case C:
            mSkipTarget.setContext(theSolution.get(mContextVar.getName()));
            break;
        case X:
            mSkipTarget.setX(theSolution.get(mVariable.getName()));
            break;
        default:
            throw createSkippingUnsupportedException();
        }
        return mSkipTarget;        
    }

    private Scan<UnaryCount> createScan(final Solution theMutableSolution) {
        // This applies when context and term are one variable, not constants, so an entry fits
        // only if both of its columns hold the same value.
        if (mContextVar != null &&
            !mContextVar.isConstant() &&
            !mVariable.isConstant() &&
            mContextVar.getName() == mVariable.getName()) {
            return new GenericFilteredScan<UnaryCount>(this::initIter, theMutableSolution, mSkipBy) {
                @Override
                boolean checkFilterCondition(UnaryCount theElement) {
                    // For example, an entry with x 12 and context 12 passes, while x 12 with
                    // context 7 is dropped.
                    return theElement.getX() == theElement.getContext();
                }

                @Override
                UnaryCount getSkipTarget(Solution theSolution, ScanOperator.SkipBy theSkipBy) {
                    return UnaryIndexScan.this.getSkipTarget(theSolution);
                }

                @Override
                void elementToSolution(UnaryCount theElement) {
                    this.solution.set(mVariable.getName(), theElement.getX());
                    this.solution.set(mContextVar.getName(), theElement.getContext());
                    this.solution.setMultiplicity(theElement.getCount());
                }
            };
        }
        else {
            return new Scan<UnaryCount>(this::initIter, theMutableSolution){
                @Override
                protected Solution skipTo(final Solution theSoln) throws OperatorException {
                    // The index iterator is created lazily, so a skip that comes before any next
                    // still has an iterator.
                    if(mIter == null) {
                        //the scan hasn't been initialized yet, so lets get an iterator for the first column
                        mIter = UnaryIndexScan.this.initIter();
                    }
                    checkContextOnSkipTarget();
                    // The target is built from the solution's value or context, according to the
                    // skip mode.
                    return setNullableSolution(mIter.skipTo(UnaryIndexScan.this.getSkipTarget(theSoln)));
                }
                @Override
                protected void set(UnaryCount theValue) {
                    // Constant terms and contexts are not written into the solution, because the
                    // index lookup already fixes them.
                    if (!mVariable.isConstant()) {
                        this.solution.set(mVariable.getName(), theValue.getX());
                    }
                    if (mContextVar != null && !mContextVar.isConstant()) {
                        this.solution.set(mContextVar.getName(), theValue.getContext());
                    }
                    // The entry's count becomes the solution's multiplicity.
                    this.solution.setMultiplicity(theValue.getCount());
                }
            };
        }
    }
    
    @Override
    public void accept(final OperatorVisitor theVisitor) {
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
        return mContextVar;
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
        return "UnaryIndexScan(" + mVariable + (mContextVar == null ? "" : ", " + mContextVar) + ")";
    }

    /**
     * Create a new index iterator.
     */
    private SkippingIterator<UnaryCount> initIter() {
        final IndexReader aReader = this.getReader();
        // Counts are requested only when the reader lists this order among its orders.
        final IteratorBuilder<UnaryCount> aBuilder =
                IteratorBuilder.create(getReader(),
                                       mOrder,
                                       aReader.getOrders().contains(mOrder)
                                         ? IteratorBuilder.CountsRequired.Yes
                                         : IteratorBuilder.CountsRequired.No,
                                       (CancellationPoint) this.mExecutionContext.getCancellationPointSupplier().get());
        // The iterator is fixed on the term's index as its first column and limited to the named
        // graphs.
        return aBuilder.first(mVariable.getIndex()).contexts(mNamedGraphs).iterator();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (!mScan.hasNext()) {
            return endOfData();
        }
        mScan.next();
        return mScan.solution;
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        Solution aNext = mScan.skipTo(theSoln);

        // Marks the end for later calls. Null is still returned to this caller.
        if(aNext == null) {
            endOfData();
        }
        return aNext;
    }

    protected void performReset() throws OperatorException {
        mScan.reset();
    }

    @Override
    public void close() {
        super.close();
        mScan.close();
    }
}
