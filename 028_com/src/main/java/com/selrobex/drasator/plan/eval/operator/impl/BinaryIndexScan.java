/*
 * Reads solutions from a two-component index, with first and second key terms plus an optional
 * graph context, and exposes them as a skipping operator. The public constructor maps subject,
 * predicate and object onto the first and second key terms according to the index order. It then
 * picks a Scan strategy: a SameVarBinaryScan that filters rows when a variable name appears in
 * more than one position, or otherwise one of eight InternalScan subclasses chosen by which terms
 * have a non-negative name. Each strategy is given initIter as the source of its index iterator.
 * Each writes bindings and the row count into the one shared mutable solution, which computeNext
 * and computeSkipTo hand back. The shared mSkipTarget gets its constant components at construction
 * and its remaining component on each skip request.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Scans a binary index, returning the next Solution for each triple from the scan.
 */
final class BinaryIndexScan extends AbstractScanOperator<MutableBinaryCount> {

    /**
     * Orders whose two key terms are passed to the iterator builder swapped, second term first;
     * initIter consults this set. It holds the six subject/object orders, with and without
     * context.
     */
    private static final Set<IndexOrder> REVERTED_INDEXES = Sets.immutableEnumSet(IndexOrder.SO,
                                                                                 IndexOrder.OS,
                                                                                 IndexOrder.SOC,
                                                                                 IndexOrder.OSC,
                                                                                 IndexOrder.SO_NOC,
                                                                                 IndexOrder.OS_NOC);

    /**
     * Term in the first key position, taken by getQueryTerm according to the index order: the
     * subject for SP/PS orders, the object for SO/OS orders, the predicate for PO/OP orders.
     */
    protected final QueryTerm mFirstVar;
    /**
     * Term in the second key position: the predicate for SP/PS orders, the subject for SO/OS
     * orders, the object for PO/OP orders.
     */
    protected final QueryTerm mSecondVar;

    /**
     * Strategy that supplies rows and writes bindings. It is assigned after the delegating
     * constructor returns, by the public constructor or by copyForTerms, so it is null while the
     * private constructor runs.
     */
    private Scan<BinaryCount> mScan;

    /**
     * Construct an iterator that iterates over the data for the specified binary permutation.  The subject, predicate and
     * object are mapped to the first and second terms of the binary key according to the index order.
     * <p/>
     * If the scan order is a quad order, the final element of the key will be the graph.
     *
     * @param theContext     the execution context
     * @param theOrder       the index order to use
     * @param theSortKey     the sort key
     * @param theSubject     the subject term
     * @param thePredicate   the predicate term
     * @param theObject      the object term
     * @param theContextVar  the context term, or null
     * @param theNamedGraphs the active named graphs
     * @throws OperatorException if there is an error creating the scan
     */
    BinaryIndexScan(final ExecutionContext theContext, final IndexOrder theOrder, final int theSortKey, final QueryTerm theSubject, final QueryTerm thePredicate,
                    final QueryTerm theObject, final QueryTerm theContextVar, long[] theNamedGraphs) throws OperatorException {

        // Delegation must come first, so the S/P/O mapping happens inline in the arguments. The
        // full subject, predicate and object terms are still needed afterwards, because createScan
        // looks for repeated variable names across all of them, including the one the index order
        // leaves out.
        this(theContext,
             theOrder,
             theSortKey,
             getQueryTerm(1, theOrder, theSubject, thePredicate, theObject),
             getQueryTerm(2, theOrder, theSubject, thePredicate, theObject),
             theContextVar,
             theNamedGraphs);

        // Runs only after the fields are set, because the strategy choice reads mFirstVar,
        // mSecondVar and mContextVar.
        mScan = createScan(theSubject, thePredicate, theObject, theContextVar);
    }

    /**
     * Sets up the operator from already mapped first and second terms and leaves mScan unset, so
     * every caller must assign it before the operator is used.
     */
    private BinaryIndexScan(final ExecutionContext theContext,
                            final IndexOrder theOrder,
                            final int theSortKey,
                            final QueryTerm theFirstVar,
                            final QueryTerm theSecondVar,
                            final QueryTerm theContextVar, long[] theNamedGraphs) throws OperatorException {
        // Skip-by is decided from the sort key over the first, second and context terms, with null
        // in the third-term slot since a binary key has none; the skip target starts with all
        // components zero.
        super(theContext,
              SortType.by(theSortKey),
              vars(theFirstVar, theSecondVar, theContextVar),
              theContextVar,
              theOrder,
              theNamedGraphs,
              determineSkipBy(theSortKey, theFirstVar, theSecondVar, null, theContextVar),
              BinaryCounts.mutable(0L, 0L, 0L));
        mFirstVar = theFirstVar;
        mSecondVar = theSecondVar;

        // When assertions are enabled, checks that the context term and the active named graphs
        // agree as PlanUtil defines it.
        assert PlanUtil.isContextConsistentWithNamedGraphs(mContextVar, theNamedGraphs);

        // Constant components are written into the skip target once here. A later skip then only
        // has to overwrite the single component named by mSkipBy, while these values stay in
        // place.
        if (mFirstVar.isConstant()) {
            mSkipTarget.setX(mFirstVar.getIndex());
        }
        if (mSecondVar.isConstant()) {
            mSkipTarget.setY(mSecondVar.getIndex());
        }
        if (mContextVar != null && mContextVar.isConstant()) {
            mSkipTarget.setContext(mContextVar.getIndex());
        }
    }

    /**
     * Maps key position 1 or 2 to a query term, treating the C and NOC variants of an order alike;
     * for example, position 2 of OSC yields the subject. An order outside the eighteen binary
     * orders raises an AssertionError.
     */
    private static QueryTerm getQueryTerm(int thePosition, final IndexOrder theOrder, final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
        assert thePosition == 1 || thePosition == 2;
        switch (theOrder) {
            case SP:
            case SPC:
            case SP_NOC:
            case PS:
            case PSC:
            case PS_NOC:
                return thePosition == 1 ? theSubject : thePredicate;
            case SO:
            case SOC:
            case SO_NOC:
            case OS:
            case OSC:
            case OS_NOC:
                return thePosition == 1 ? theObject : theSubject;
            case PO:
            case POC:
            case PO_NOC:
            case OP:
            case OPC:
            case OP_NOC:
                return thePosition == 1 ? thePredicate : theObject;
            default:
                throw new AssertionError("Invalid binary order: " + theOrder);
        }
    }


    /**
     * Return operator for scanning the same binary index with the given terms.
     *
     * @param theFirst   the first term in the scan (can be a variable or a constant)
     * @param theSecond  the second term in the scan (can be a variable or a constant)
     * @param theContext the named graph to scan, or null
     * @return the new scan
     */
    BinaryIndexScan copyForTerms(QueryTerm theFirst, QueryTerm theSecond, QueryTerm theContext) {
        // The copy keeps this scan's order and single sort key, and takes the named graphs derived
        // for the new context term.
        BinaryIndexScan aNewScan = new BinaryIndexScan(mExecutionContext,
                                                       mOrder,
                                                       mSortType.getSingleSortKey(),
                                                       theFirst,
                                                       theSecond,
                                                       theContext,
                                                       getNewActiveGraph(theContext));

        // A SameVarBinaryScan stays one, built on the copy so that it reads the copy's terms, with
        // flags set by whether each new term is a variable. Otherwise the three-argument
        // createScan picks a strategy from the new terms alone, with no repeated-name check.
        aNewScan.mScan = mScan instanceof SameVarBinaryScan
                         ? aNewScan.new SameVarBinaryScan(!theFirst.isConstant(),
                                                          !theSecond.isConstant(),
                                                          theContext != null && !theContext.isConstant())
                         : aNewScan.createScan(theFirst, theSecond, theContext);

        return aNewScan;
    }

    /**
     * Returns the filtering strategy when a variable term shares its name with any other of the
     * subject, predicate, object or context terms, and otherwise defers to the name-based choice
     * for the mapped key terms. The filtering strategy's binding flags come from the mapped first
     * and second terms, not from the S/P/O arguments.
     */
    private  Scan<BinaryCount> createScan(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final QueryTerm theContextVar)
            throws OperatorException {

        // The context is written into solutions only when it is a variable.
        boolean aSetContext = theContextVar != null && !theContextVar.isConstant();

        // if a variable doesn't appear anywhere else, we don't need the SameVar stuff.
        if ((!theSubject.isConstant() && ((theSubject.getName() == thePredicate.getName()) || (theSubject.getName() == theObject.getName()) || (theContextVar != null && theSubject.getName() == theContextVar.getName())))
            || (!thePredicate.isConstant() && ((thePredicate.getName() == theSubject.getName()) || (thePredicate.getName() == theObject.getName()) || (theContextVar != null && thePredicate.getName() == theContextVar.getName())))
            || (!theObject.isConstant() && ((theObject.getName() == theSubject.getName()) || (theObject.getName() == thePredicate.getName()) || (theContextVar != null && theObject.getName() == theContextVar.getName())))
            || (theContextVar != null && !theContextVar.isConstant() && ((theContextVar.getName() == theSubject.getName()) || (theContextVar.getName() == thePredicate.getName()) || (theContextVar.getName() == theObject.getName())))) {
            return new SameVarBinaryScan(!mFirstVar.isConstant(), !mSecondVar.isConstant(), aSetContext);
        }
        else {
            // Resolves to the three-argument overload, which decides from the mapped key and
            // context terms held in the fields.
            return createScan(mFirstVar, mSecondVar, mContextVar);
        }
    }

    /**
     * Chooses the strategy by which terms have a non-negative name, and only those terms are
     * written into each solution. For example, a first name of 3, a second name of -1 and no
     * context give an XScan, which binds name 3 to each row's X. With both key names negative,
     * rows still come back, binding nothing or only the context.
     */
    private Scan<BinaryCount> createScan(final QueryTerm theFirst, final QueryTerm theSecond, final QueryTerm theContext) throws OperatorException {
        if (theFirst.getName() < 0) {
            if (theSecond.getName() < 0) {
                if (theContext != null && theContext.getName() >= 0) {
                    return new EmptyScanC();
                }
                else {
                    return new EmptyScan();
                }
            }
            else if (theContext != null && theContext.getName() >= 0) {
                return new YCScan();
            }
            else {
                return new YScan();
            }
        }
        else if (theSecond.getName() < 0) {
            if (theContext != null && theContext.getName() >= 0) {
                return new XCScan();
            }
            else {
                return new XScan();
            }
        }
        else {
            if (theContext != null && theContext.getName() >= 0) {
                return new XYCScan();
            }
            else {
                return new XYScan();
            }
        }
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    @Override
    public QueryTerm getSubject() {
        // Key terms are reported by position, not role: the first term is returned as the subject
        // and the second as the predicate whatever the index order, and getObject reports none.
        return mFirstVar;
    }

    @Override
    public QueryTerm getPredicate() {
        return mSecondVar;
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
    public String toString() {
        return "BinaryIndexScan(order=" + mOrder +
                ", first=" + mFirstVar +
                ", second=" + mSecondVar +
                (mContextVar != null ? ", context=" + mContextVar : "") +
                ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (!mScan.hasNext()) {
            return endOfData();
        }

        // Advancing the scan writes into mMutableSolution through the strategy, so the same
        // solution object is returned on every call and is overwritten by the next one.
        mScan.next();

        return mMutableSolution;
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // A null result means the scan found no row at or beyond the target; endOfData then marks
        // the operator finished and null is returned to the caller.
        Solution aNext = mScan.skipTo(theSoln);
        if (aNext == null) {
            endOfData();
        }
        return aNext;
    }

    /**
     * Reset is delegated entirely to the current strategy.
     */
    protected void performReset() throws OperatorException {
        mScan.reset();
    }

    @Override
    public void close() {
        // The operator's own resources are closed before the strategy's.
        super.close();
        mScan.close();
    }

    /**
     * Base for the fixed-binding strategies, in which each subclass writes only the components
     * that its terms bind.
     */
    private abstract class InternalScan extends Scan<BinaryCount> {

        InternalScan() throws OperatorException {
            // initIter is passed as a supplier rather than called, so the index iterator can be
            // built on demand.
            super(BinaryIndexScan.this::initIter, mMutableSolution);
        }

        @Override
        public void set(final BinaryCount theQuad) {
            // The row count becomes the multiplicity for every row, even in EmptyScan, which binds
            // no variables.
            solution.setMultiplicity(theQuad.getCount());
            setSolution(theQuad);
        }

        protected abstract void setSolution(final BinaryCount theQuad);

        @Override
        protected Solution skipTo(final Solution theSoln) throws OperatorException {
            // A skip may arrive before any row has been read, so the iterator is created here if
            // it does not yet exist.
            if (mIter == null) {
                mIter = mIterSupplier.get();
            }
            // Only the component named by mSkipBy is replaced with the value bound in the incoming
            // solution; components fixed by constants keep their constructor values. For example,
            // with mSkipBy X and the first variable bound to 42, the target's X becomes 42.
            switch (mSkipBy) {
                case X:
                    mSkipTarget.setX(theSoln.get(mFirstVar.getName()));
                    break;
                case Y:
                    mSkipTarget.setY(theSoln.get(mSecondVar.getName()));
                    break;
                case C:
                    mSkipTarget.setContext(theSoln.get(mContextVar.getName()));
                    break;
                default:
                    // Skip-by values other than X, Y and C are rejected.
                    throw createSkippingUnsupportedException();
            }

            checkContextOnSkipTarget();
            // The row found at or after the target is turned into the returned solution by
            // setNullableSolution.
            return setNullableSolution(mIter.skipTo(mSkipTarget));
        }
    }

    private class XScan extends InternalScan {

        protected XScan() throws OperatorException {
            super();
        }

        @Override
        protected void setSolution(final BinaryCount theQuad) {
            // Only the first term has a non-negative name here, so X alone is bound.
            solution.set(mFirstVar.getName(), theQuad.getX());
        }
    }

    private class XCScan extends InternalScan {

        protected XCScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(final BinaryCount theQuad) {
            solution.set(mFirstVar.getName(), theQuad.getX());
            solution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    private class YScan extends InternalScan {

        protected YScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(final BinaryCount theQuad) {
            // Only the second term is bound, from the row's Y.
            solution.set(mSecondVar.getName(), theQuad.getY());
        }
    }

    private class YCScan extends InternalScan {

        protected YCScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(final BinaryCount theQuad) {
            solution.set(mSecondVar.getName(), theQuad.getY());
            solution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    private class XYScan extends InternalScan {

        protected XYScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(final BinaryCount theQuad) {
            solution.set(mFirstVar.getName(), theQuad.getX());
            solution.set(mSecondVar.getName(), theQuad.getY());
        }
    }

    private class XYCScan extends InternalScan {

        protected XYCScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(final BinaryCount theQuad) {
            solution.set(mFirstVar.getName(), theQuad.getX());
            solution.set(mSecondVar.getName(), theQuad.getY());
            solution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    private class EmptyScan extends InternalScan {

        protected EmptyScan() throws OperatorException {
            super();
        }

        /**
         * Neither key term has a non-negative name and no context is bound, so rows contribute
         * only their multiplicity.
         */
        @Override
        public void setSolution(final BinaryCount theTriple) {
        }
    }

    private class EmptyScanC extends InternalScan {

        protected EmptyScanC() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(final BinaryCount theTriple) {
            // Both key names are negative, so only the context is bound.
            solution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    /**
     * Builds the index iterator over mOrder with the cancellation point from the execution
     * context. Counts are requested only when the reader lists mOrder among its orders.
     */
    private SkippingIterator<BinaryCount> initIter() throws OperatorException {
        final IteratorBuilder<BinaryCount> aBuilder = IteratorBuilder.create(getReader(),
                                                                             mOrder,
                                                                             getReader().getOrders().contains(mOrder)
                                                                             ? IteratorBuilder.CountsRequired.Yes: IteratorBuilder.CountsRequired.No,
                                                                             mExecutionContext.getCancellationPointSupplier().get());


        // For orders in REVERTED_INDEXES the terms go to the builder swapped. For SO, where
        // mFirstVar is the object, the builder's first key is the subject's index and its second
        // key is the object's.
        if (REVERTED_INDEXES.contains(mOrder)) {
            aBuilder.first(mSecondVar.getIndex())
                    .second(mFirstVar.getIndex());
        }
        else {
            aBuilder.first(mFirstVar.getIndex())
                    .second(mSecondVar.getIndex());
        }


        // The active named graphs restrict which contexts the iterator covers.
        aBuilder.contexts(mNamedGraphs);
        return aBuilder.iterator();
    }

    /**
     * Strategy used when a variable repeats across positions. It drops rows whose positions that
     * share a variable disagree, keeps skip targets consistent with that rule, and binds only the
     * components flagged at construction.
     */
    private class SameVarBinaryScan extends GenericFilteredScan<BinaryCount> {

        private final boolean mSetX;
        private final boolean mSetY;
        private final boolean mSetC;

        private SameVarBinaryScan(boolean theSetX, boolean theSetY, boolean theSetC) throws OperatorException {
            super(BinaryIndexScan.this::initIter, mMutableSolution, mSkipBy);
            // Flags record which of X, Y and context were variables when the strategy was built,
            // and thus which components each row writes.
            mSetX = theSetX;
            mSetY = theSetY;
            mSetC = theSetC;
        }

        @Override
        boolean checkFilterCondition(final BinaryCount theElement) {
            final int fn = mFirstVar.getName();
            final int sn = mSecondVar.getName();
            // A missing context takes -1 as its name, so it matches only a key term whose name is
            // also -1.
            final int cn = mContextVar == null ? -1 : mContextVar.getName();
            // Each variable position is compared with every other position that carries the same
            // name, and a row passes only if all such pairs hold equal values. For example, with
            // first and second both named 5, a row with X=7, Y=7 passes and one with X=7, Y=9 is
            // dropped.
            if (!mFirstVar.isConstant()) {
                if (fn == sn & theElement.getX() != theElement.getY()) {
                    return false;
                }

                if (fn == cn & theElement.getX() != theElement.getContext()) {
                    return false;
                }
            }
            if (!mSecondVar.isConstant()) {
                if (sn == fn & theElement.getY() != theElement.getX()) {
                    return false;
                }
                if (sn == cn & theElement.getY() != theElement.getContext()) {
                    return false;
                }
            }

            if (mContextVar != null && !mContextVar.isConstant()) {
                if (cn == fn & theElement.getContext() != theElement.getX()) {
                    return false;
                }
                if (cn == sn & theElement.getContext() != theElement.getY()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        BinaryCount getSkipTarget(final Solution theSoln, final ScanOperator.SkipBy theSkipBy) {
            final int fn = mFirstVar.getName();
            final int sn = mSecondVar.getName();
            final int cn = mContextVar == null ? -1 : mContextVar.getName();
            // The skip-by component is taken from the incoming solution and copied into at most
            // one other component that shares its name, so the target matches the equality the
            // filter requires. For example, skipping by X with first and second both named 5 and
            // bound to 42 sets X=42 and Y=42.
            switch (theSkipBy) {
                case X:
                    mSkipTarget.setX(theSoln.get(mFirstVar.getName()));
                    if (fn == sn) {
                        mSkipTarget.setY(theSoln.get(mFirstVar.getName()));
                    }
                    else if (fn == cn) {
                        mSkipTarget.setContext(theSoln.get(mFirstVar.getName()));
                    }
                    break;
                case Y:
                    mSkipTarget.setY(theSoln.get(mSecondVar.getName()));
                    if (sn == fn) {
                        mSkipTarget.setX(theSoln.get(mSecondVar.getName()));
                    }
                    else if (sn == cn) {
                        mSkipTarget.setContext(theSoln.get(mSecondVar.getName()));
                    }
                    break;
                case C:
                    mSkipTarget.setContext(theSoln.get(mContextVar.getName()));
                    if (cn == fn) {
                        mSkipTarget.setX(theSoln.get(mContextVar.getName()));
                    }
                    else if (cn == sn) {
                        mSkipTarget.setY(theSoln.get(mContextVar.getName()));
                    }
                    break;
                default:
                    throw createSkippingUnsupportedException();
            }
            return mSkipTarget;
        }

        @Override
        void elementToSolution(final BinaryCount theTriple) {
            // Only flagged components are bound, but every row's count still sets the
            // multiplicity.
            if (mSetX) {
                solution.set(mFirstVar.getName(), theTriple.getX());
            }
            if (mSetY) {
                solution.set(mSecondVar.getName(), theTriple.getY());
            }
            if (mSetC) {
                solution.set(mContextVar.getName(), theTriple.getContext());
            }
            solution.setMultiplicity(theTriple.getCount());
        }
    }
}
