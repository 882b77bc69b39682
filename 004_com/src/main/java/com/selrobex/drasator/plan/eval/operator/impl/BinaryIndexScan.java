/*
 * Scans a binary index (two term positions plus an optional context) and produces solutions for
 * one query pattern. The constructor maps subject, predicate and object onto the index's first and
 * second positions according to the order. It then works out which position a skip-to advances and
 * pre-fills a reusable skip key with the constant terms. It creates one shared Solution and picks
 * a scan variant based on which terms are variables and whether a variable name repeats.
 * computeNext and computeSkipTo drive that scan, and every result they return is the same Solution
 * object, overwritten in place.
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
 * Implements a triple scan on binary index
 */
final class BinaryIndexScan extends AbstractScanOperator {

    /**
     * Orders whose iterator takes the second term first and the first term second
     */
    private static final Set<IndexOrder> REVERTED_INDEXES = Sets.immutableEnumSet(IndexOrder.SO,
                                                                                  IndexOrder.OS,
                                                                                  IndexOrder.SOC,
                                                                                  IndexOrder.OSC,
                                                                                  IndexOrder.SO_NOC,
                                                                                  IndexOrder.OS_NOC);
    /**
     * The first argument of the index
     */
    protected final QueryTerm mFirstVar;

    /**
     * The second argument of the index
     */
    protected final QueryTerm mSecondVar;

    /**
     * The context argument of the index
     */
    protected final QueryTerm mContextVar;

    /**
     * This operators index order
     */
    protected final IndexOrder mOrder;

    /**
     * A Set of the variables in this operator
     */
    private Set<Integer> mVars;

    /**
     * The set of graphs in this operator
     */
    private final long[] mNamedGraphs;

    /**
     * Current scan
     */
    private Scan<BinaryCount> mScan;

    /**
     * Single Solution shared by every scan variant; each returned result is this object refilled,
     * so a caller must read it before asking for the next one.
     */
    private final Solution mSolution;

    /**
     * Skip to quad calculate once
     */
    protected MutableBinaryCount mSkipQuad = null;

    /**
     * The way to skip in This index Scan
     */
    private final ScanOperator.SkipBy mSkipBy;

    /**
     * theOrder must be one of the eighteen binary orders listed in the switch, otherwise an
     * AssertionError is thrown. The steps run in a fixed order: first/second terms, then skip
     * mode, then skip key, then solution, then scan. Scan construction reads mSolution, mSkipQuad
     * and the terms through initIter.
     */
    BinaryIndexScan(final ExecutionContext theIndex,
                 IndexOrder theOrder,
                 int theSortKey,
                 QueryTerm theSubject,
                 QueryTerm thePredicate,
                 QueryTerm theObject,
                 QueryTerm theContext,
                 long[] theNamedGraphs) throws OperatorException {
        // The sort key is the variable name the output is ordered by; it also drives getSkipBy
        // below.
        super(theIndex, SortType.by(theSortKey));

        QueryTerm aFirstVar;
        QueryTerm aSecondVar;
        // Example: order PO with constant predicate p and variable ?o gives first = p and second =
        // ?o. For the SO/OS family the object becomes first and the subject second, and the
        // predicate is not used.
        switch (theOrder) {
            case SP:
            case SPC:
            case SP_NOC:
            case PS:
            case PSC:
            case PS_NOC:
                aFirstVar = theSubject;
                aSecondVar = thePredicate;
                break;
            case SO:
            case SOC:
            case SO_NOC:
            case OS:
            case OSC:
            case OS_NOC:
                aFirstVar = theObject;
                aSecondVar = theSubject;
                break;
            case PO:
            case POC:
            case PO_NOC:
            case OP:
            case OPC:
            case OP_NOC:
                aFirstVar = thePredicate;
                aSecondVar = theObject;
                break;
            default:
                throw new AssertionError("Invalid binary order: " + theOrder);
        }
        mOrder = theOrder;
        mFirstVar = aFirstVar;
        mSecondVar = aSecondVar;
        mContextVar = theContext;
        mNamedGraphs = theNamedGraphs;
        // Computed from the resolved first/second terms rather than the raw
        // subject/predicate/object, so X and Y refer to index positions.
        mSkipBy = getSkipBy(theOrder, theSortKey, aFirstVar, aSecondVar, theContext);
        assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs);

        // Constant positions are written into the skip key once here, so a later skip only has to
        // overwrite the slot of the sort variable.
        mSkipQuad = BinaryCounts.mutable(0, 0, 0);
        if (mFirstVar.isConstant()) {
            mSkipQuad.setX(mFirstVar.getIndex());
        }
        if (mSecondVar.isConstant()) {
            mSkipQuad.setY(mSecondVar.getIndex());
        }
        if ((mContextVar != null) && (mContextVar.isConstant())) {
            mSkipQuad.setContext(mContextVar.getIndex());
        }

        // Reuse the same solution in every scan
        mSolution = mExecutionContext.getSolutionFactory().variables(getVars()).newSolution();

        // Must come last: each scan constructor calls initIter and passes mSolution to its
        // superclass, so both must already be set.
        mScan = createScan(theSubject, thePredicate, theObject, theContext);
    }

    /**
     * Create a Scan that can be used to retrieve data in order
     */
    private Scan<BinaryCount> createScan(QueryTerm theSubject,
                                QueryTerm thePredicate,
                                QueryTerm theObject, QueryTerm theContext) throws OperatorException {

        // The context is bound into the solution only when it is present and is a variable.
        boolean aSetContext = theContext != null && !theContext.isConstant();

        // Check if there are multiple uses of the same var in the scan (duplicated variables)
        boolean aIsSameVarCase = !(theSubject.isConstant()) && ((theSubject.getName() == thePredicate.getName()) ||
                (theSubject.getName() == theObject.getName()) || (theContext != null && theSubject.getName() == theContext.getName()))
                || !(thePredicate.isConstant()) && ((thePredicate.getName() == theSubject.getName()) ||
                (thePredicate.getName() == theObject.getName()) || (theContext != null && thePredicate.getName() == theContext.getName()))
                || !(theObject.isConstant()) && ((theObject.getName() == theSubject.getName()) ||
                (theObject.getName() == thePredicate.getName()) || (theContext != null && theObject.getName() == theContext.getName()))
                || (theContext != null && !theContext.isConstant()) && ((theContext.getName() == theSubject.getName()) ||
                (theContext.getName() == thePredicate.getName()) || (theContext.getName() == theObject.getName()));

        // When a variable name appears in two positions, a filtering scan is used that rejects
        // rows whose repeated positions differ. Example: order SO with subject ?x and object ?x
        // gives first = ?x and second = ?x, so only rows with X equal to Y survive.
        if (aIsSameVarCase) {
            return new SameVarBinaryScan(!mFirstVar.isConstant(), !mSecondVar.isConstant(), aSetContext);
        }

        // Otherwise the variant is chosen by which of first, second and context have a
        // non-negative name. Each variant binds exactly those positions. Example: first name
        // negative, second non-negative, no context gives YScan.
        if (mFirstVar.getName() < 0) {
            if (mSecondVar.getName() < 0) {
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
            return new YScan();
        }
        else if (mSecondVar.getName() < 0) {
            if (theContext != null && theContext.getName() >= 0) {
                return new XCScan();
            }
            return new XScan();
        }
        else {
            if (theContext != null && theContext.getName() >= 0) {
                return new XYCScan();
            }
            return new XYScan();
        }
    }

    /**
     * Returns which index position a skipTo advances: X, Y, C, or NONE when no skipping is
     * possible.
     */
    private ScanOperator.SkipBy getSkipBy(IndexOrder theOrder, int theSortKey, QueryTerm theFirst, QueryTerm theSecond, QueryTerm theContext) {
        ScanOperator.SkipBy aSkipBy = ScanOperator.SkipBy.NONE;


        // if this is the unsorted case, there is no skip-to
        if (theSortKey == SortType.UNSORTED.getSingleSortKey()) {
            return ScanOperator.SkipBy.NONE;
        }

        // x and/or y is the skip key
        if (theSortKey == theFirst.getName()) {
            // First is checked before second, so if both carry the sort key name, X wins.
            aSkipBy = ScanOperator.SkipBy.X;
        } else if (theSortKey == theSecond.getName()) {
            aSkipBy = ScanOperator.SkipBy.Y;
        }

        // this key contains context, so check specifics
        if (theContext != null && theSortKey == theContext.getName()) {
            // Example: the sort key names both the first term and the context. X is kept unless
            // the order puts the context first, in which case C is used.
            if (aSkipBy == ScanOperator.SkipBy.NONE) {
                aSkipBy = ScanOperator.SkipBy.C;
            } else {
                // the context is only the most significant part of the key if it is first:
                aSkipBy = theOrder.isContextFirst() ? ScanOperator.SkipBy.C : aSkipBy;
            }
        }
        return aSkipBy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    /**
     * Return the first variable of the index
     * @return the first variable
     */
    @Override
    public QueryTerm getSubject() {
        // Returns the first index term, which for the SO/OS orders is the object term rather than
        // the subject.
        return mFirstVar;
    }

    /**
     * Return the second variable of the index
     * @return the second variable
     */
    @Override
    public QueryTerm getPredicate() {
        // Returns the second index term, which for the SO/OS orders is the subject term.
        return mSecondVar;
    }

    /**
     * A binary scan has no third variable
     * @return null
     */
    @Override
    public QueryTerm getObject() {
        return null;
    }

    /**
     * Return the context variable
     * @return the context
     */
    @Override
    public QueryTerm getContext() {
        return mContextVar;
    }

    @Override
    public long[] getNamedGraphs() {
        return mNamedGraphs;
    }

    /**
     * Return the variables in this operator instance
     * @return the variables
     */
    @Override
    public Set<Integer> getVars() {
        // Built lazily and cached. The constructor calls this before the scan exists, so the cache
        // is already filled afterwards. Constant terms are left out, and a name used twice appears
        // once.
        if (mVars == null) {
            mVars = Sets.newHashSetWithExpectedSize(3);
            if (mFirstVar != null && !mFirstVar.isConstant()) {
                mVars.add(mFirstVar.getName());
            }
            if (mSecondVar != null && !mSecondVar.isConstant()) {
                mVars.add(mSecondVar.getName());
            }
            if (mContextVar != null && !mContextVar.isConstant()) {
                mVars.add(mContextVar.getName());
            }
        }
        return mVars;
    }

    @Override
    public String toString() {
        return "BinaryIndexScan("
                + "order=" + mOrder
                + ", first=" + mFirstVar
                + ", second=" + mSecondVar
                + (mContextVar != null ? (", context=" + mContextVar) : "")
                + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        // Cancellation is checked before every step, so a long scan stops at the next row.
        checkCanceled();
        if (!mScan.hasNext()) {
            return endOfData();
        }
        // Advancing the scan rewrites mSolution, which the scan was built with, so returning that
        // field hands back the new row.
        mScan.next();
        return mSolution;
    }

    /**
     * Return the next solution containing this value in this position.
     *
     * @param theSoln the minimum value that should be returned
     * @return the next solution, or null if none remaining.
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        // The scan's skipTo returns null once no row at or after the target remains.
        checkCanceled();
        Solution aNext = mScan.skipTo(theSoln);
        if (aNext == null) {
            // Marks the operator as exhausted; the null itself is still returned to the caller.
            endOfData();
        }
        return aNext;
    }

    protected void performReset() throws OperatorException {
        // Reset is delegated to the current scan; the scan object is not rebuilt.
        mScan.reset();
    }

    @Override
    public void close() {
        // Closes the operator state first, then the scan and its iterator.
        super.close();
        mScan.close();
    }

    /**
     * Base for the fixed-shape scans. Each one gets its own iterator from initIter and writes into
     * the shared mSolution.
     */
    private abstract class InternalScan extends Scan<BinaryCount> {

        protected InternalScan() throws OperatorException {
            super(initIter(), mSolution);
        }

        @Override
        public void set(BinaryCount theQuad) {
            // The row's count becomes the solution multiplicity before any variable is bound, so
            // duplicate rows are carried as a count rather than repeated.
            solution.setMultiplicity(theQuad.getCount());
            setSolution(theQuad);
        }

        @Override
        protected Solution skipTo(Solution theSoln) throws OperatorException {
            // Only the slot named by mSkipBy is overwritten from theSoln; the other slots keep the
            // constants written by the constructor.
            switch (mSkipBy) {
                case X:
                    mSkipQuad.setX(theSoln.get(mFirstVar.getName()));
                    break;
                case Y:
                    mSkipQuad.setY(theSoln.get(mSecondVar.getName()));
                    break;
                case C:
                    mSkipQuad.setContext(theSoln.get(mContextVar.getName()));
                    break;
                default:
                    throw new IllegalStateException("This scan isn't supposed to skip");
            }
            // The shared mSkipQuad is reused as the seek target on every call, so no key object is
            // allocated per skip.
            BinaryCount aNext = mIter.skipTo(mSkipQuad);

            return setNullableSolution(aNext);
        }

        protected abstract void setSolution(BinaryCount theQuad);
    }

    /**
     * Bound X
     */
    private class XScan extends InternalScan {

        protected XScan() throws OperatorException {
            super();
        }
        @Override
        protected void setSolution(BinaryCount theQuad) {
            // Binds only the first position; second and context are constants or absent here.
            solution.set(mFirstVar.getName(), theQuad.getX());
        }
    }

    /**
     * Bound X, Context
     */
    private class XCScan extends InternalScan {

        protected XCScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(BinaryCount theQuad) {
            // Binds the first position and the graph of the row.
            solution.set(mFirstVar.getName(), theQuad.getX());
            solution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * Bound y
     */
    private class YScan extends InternalScan {

        protected YScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(BinaryCount theQuad) {
            // Binds only the second position; the first term's name is negative in this variant.
            solution.set(mSecondVar.getName(), theQuad.getY());
        }
    }

    /**
     * Bound y, Context
     */
    private class YCScan extends InternalScan {

        protected YCScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(BinaryCount theQuad) {
            solution.set(mSecondVar.getName(), theQuad.getY());
            solution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * Both index positions are variables and the context is absent or constant.
     */
    private class XYScan extends InternalScan {

        protected XYScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(BinaryCount theQuad) {
            solution.set(mFirstVar.getName(), theQuad.getX());
            solution.set(mSecondVar.getName(), theQuad.getY());
        }
    }

    private class XYCScan extends InternalScan {

        protected XYCScan() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(BinaryCount theQuad) {
            // All three positions are variables, each with a distinct name, since repeats take the
            // SameVarBinaryScan path.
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
         * Nothing to bind; each row still sets the multiplicity through set, so the solution
         * carries only a count.
         */
        @Override
        public void setSolution(BinaryCount theTriple) {
        }
    }

    private class EmptyScanC extends InternalScan {

        protected EmptyScanC() throws OperatorException {
            super();
        }

        @Override
        public void setSolution(BinaryCount theTriple) {
            // Only the context is a variable, so only the row's graph is bound.
            solution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private SkippingIterator<BinaryCount> initIter() throws OperatorException {
        // Counts are requested from the builder only when the reader lists mOrder among its own
        // orders.
        IteratorBuilder<BinaryCount> aBuilder = IteratorBuilder.create(getReader(), mOrder, getReader().getOrders().contains(mOrder) ? IteratorBuilder.CountsRequired.Yes : IteratorBuilder.CountsRequired.No);
        // For these orders the stored layout takes the subject first. Since mFirstVar holds the
        // object, the two indexes are swapped when fed to the builder. Example: order SO with
        // subject s and object ?o gives builder.first(s's index).second(?o's index).
        if (REVERTED_INDEXES.contains(mOrder)) {
            aBuilder.first(mSecondVar.getIndex()).second(mFirstVar.getIndex());
        } else {
            aBuilder.first(mFirstVar.getIndex()).second(mSecondVar.getIndex());
        }
        // Restricts the iterator to the named graphs given at construction.
        aBuilder.contexts(mNamedGraphs);
        return aBuilder.iterator();
    }

    /**
     * Filtering scan for patterns where one variable name fills more than one position. The three
     * flags say which positions still have to be bound into the solution.
     */
    private class SameVarBinaryScan extends GenericFilteredScan<BinaryCount> {

        private final boolean mSetX;
        private final boolean mSetY;
        private final boolean mSetC;

        private SameVarBinaryScan(boolean theSetX, boolean theSetY, boolean theSetC) throws OperatorException {
            // Passes mSkipBy to the superclass, which uses it when asking getSkipTarget for a seek
            // key.
            super(initIter(), mSolution, mSkipBy);
            mSetX = theSetX;
            mSetY = theSetY;
            mSetC = theSetC;
        }

        @Override
        boolean checkFilterCondition(BinaryCount theElement) {
            int fn = mFirstVar.getName();
            int sn = mSecondVar.getName();
            // Without a context, cn is -1 for the comparisons below.
            int cn = (mContextVar == null) ? -1 : mContextVar.getName();
            // Compare multiple variables for equality
            if (!(mFirstVar.isConstant())) {
                // Uses the non-short-circuit &, which gives the same result as && here because
                // both operands have no side effects. Example: first and second both ?x with X=5
                // and Y=7 makes this return false.
                if (((fn == sn) & (theElement.getX() != theElement.getY())))
                    return false;
                if (((fn == cn) & (theElement.getX() != theElement.getContext())))
                    return false;
            }
            if (!(mSecondVar.isConstant())) {
                if (((sn == fn) & (theElement.getY() != theElement.getX())))
                    return false;
                if (((sn == cn) & (theElement.getY() != theElement.getContext())))
                    return false;
            }
            // Each pair is tested from both sides. The checks overlap, but a row passes only if
            // every repeated position holds equal values.
            if ((mContextVar != null) && (!(mContextVar.isConstant()))) {
                if (((cn == fn) & (theElement.getContext() != theElement.getX())))
                    return false;
                if (((cn == sn) & (theElement.getContext() != theElement.getY())))
                    return false;
            }
            return true;
        }

        @Override
        BinaryCount getSkipTarget(Solution theSoln, ScanOperator.SkipBy theSkipBy) {
            // Writes the sort variable's value into its slot and also into the one other slot
            // sharing its name, so the seek target already satisfies the equality filter. Example:
            // SkipBy X with fn == sn and value 9 sets X=9 and Y=9.
            int fn = mFirstVar.getName();
            int sn = mSecondVar.getName();
            int cn = (mContextVar == null) ? -1 : mContextVar.getName();
            switch (theSkipBy) {
                case X:
                    mSkipQuad.setX(theSoln.get(mFirstVar.getName()));
                    if (fn == sn) {
                        mSkipQuad.setY(theSoln.get(mFirstVar.getName()));
                    } else if (fn == cn) {
                        mSkipQuad.setContext(theSoln.get(mFirstVar.getName()));
                    }
                    break;
                case Y:
                    mSkipQuad.setY(theSoln.get(mSecondVar.getName()));
                    if (sn == fn) {
                        mSkipQuad.setX(theSoln.get(mSecondVar.getName()));
                    } else if (sn == cn) {
                        mSkipQuad.setContext(theSoln.get(mSecondVar.getName()));
                    }
                    break;
                case C:
                    mSkipQuad.setContext(theSoln.get(mContextVar.getName()));
                    if (cn == fn) {
                        mSkipQuad.setX(theSoln.get(mContextVar.getName()));
                    } else if (cn == sn) {
                        mSkipQuad.setY(theSoln.get(mContextVar.getName()));
                    }
                    break;
                default:
                    throw new IllegalStateException("This scan isn't supposed to skip");
            }
            // Returns the shared mSkipQuad, so a caller that keeps this reference sees it change
            // on the next skip.
            return mSkipQuad;
        }

        @Override
        void elementToSolution(BinaryCount theTriple) {
            // mSetX and mSetY are true exactly when the first or second term is a variable, and
            // mSetC when the context is a variable. A repeated name is set twice with the same
            // value, since the filter has already accepted the row.
            if (mSetX) {
                solution.set(mFirstVar.getName(), theTriple.getX());
            }
            if (mSetY) {
                solution.set(mSecondVar.getName(), theTriple.getY());
            }
            if (mSetC) {
                solution.set(mContextVar.getName(), theTriple.getContext());
            }
            // The multiplicity is set after the bindings, from the same row's count.
            solution.setMultiplicity(theTriple.getCount());
        }
    }
}
