/*
 * Turns one quad pattern into a stream of solutions. The pattern has subject, predicate and object
 * terms plus an optional context, and each term is a constant or a variable. The pattern is
 * matched by walking an index in the given IndexOrder. The constructor works out which position
 * can be skipped through from the sort key, puts the constants into a reusable seek quad, builds
 * one mutable solution over the pattern's variables, and then picks a scan strategy. Each
 * InternalScan subclass copies only the variable positions of a matched quad into that shared
 * solution. SameVarTernaryScan also drops quads whose repeated-variable positions disagree.
 * computeSkipTo seeks the index forward to the binding of the sort variable.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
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

/**
 * <p>Reads data (RDF triples) from the data source and produces one or more {@link Solution}s matching a triple pattern (triple + optional context).</p>
 */
final class IndexScan extends AbstractOperator implements ScanOperator {
    /**
     * Scan strategy chosen by createScan; it is assigned only in the constructor and used by
     * computeNext, computeSkipTo, performReset and close.
     */
    private Scan<Quad> mScan;
    /**
     * Cache for getVars; it stays null until the first call.
     */
    private Set<Integer> mVars;

    private final QueryTerm mFirstVar;
    private final QueryTerm mSecondVar;
    private final QueryTerm mThirdVar;
    private final QueryTerm mContextVar;
    protected final IndexOrder mOrder;
    /**
     * Single solution object reused for every row. Each computeNext returns this same instance
     * after the scan has rewritten it, so a caller must read a row before asking for the next one.
     */
    private final Solution mMutableSolution;
    /**
     * Seek key for skipping. Constant positions are written once in the constructor and stay
     * fixed, so every seek keeps the pattern's bound values. Skip calls overwrite only the sort
     * position, the context, or positions that share the sort variable's name.
     */
    private final MutableQuad mSkipQuad;
    /**
     * Which quad position the output is ordered by; NONE means this scan cannot skip.
     */
    private final SkipBy mSkipBy;

    /**
     * Active graph ids. initIter and skipTo search this array with Arrays.binarySearch, so unless
     * it is the wildcard it must be sorted ascending.
     */
    protected long[] mNamedGraphs = null;

    IndexScan(ExecutionContext theExecutionContext, IndexOrder theOrder, int theSortKey,
              QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext, long[] theNamedGraphs) {
        super(theExecutionContext, SortType.by(theSortKey));

        mOrder = theOrder;
        mFirstVar = theSubject;
        mSecondVar = thePredicate;
        mThirdVar = theObject;
        mContextVar = theContext;
        mNamedGraphs = theNamedGraphs;
        // mSkipBy must be set before the assertion below, because checkSkippingWrtIndexOrder reads
        // it.
        mSkipBy = getSkipBy(theOrder, theSortKey, theSubject, thePredicate, theObject, theContext);

        // Variable positions start at 0 and are filled per skip; constant positions are copied
        // from the pattern here.
        mSkipQuad = Quads.mutable(0, 0, 0);
        if (mFirstVar.isConstant()) {
            mSkipQuad.setX(mFirstVar.getIndex());
        }

        if (mSecondVar.isConstant()) {
            mSkipQuad.setY(mSecondVar.getIndex());
        }

        if (mThirdVar.isConstant()) {
            mSkipQuad.setZ(mThirdVar.getIndex());
        }

        // The context term is optional; null means a plain triple pattern with no context
        // position.
        if (mContextVar != null && mContextVar.isConstant()) {
            mSkipQuad.setContext(mContextVar.getIndex());
        }

        // This check only runs when assertions are enabled, and it does not change any state.
        assert checkSkippingWrtIndexOrder() : "Incorrect sort key " + theSortKey + " for " + this;

        // The solution must exist before createScan, because the scan constructors pass
        // mMutableSolution to their superclass.
        mMutableSolution = mExecutionContext.getSolutionFactory()
                .variables(getVars())
                .newSolution();

        mScan = createScan(mFirstVar, mSecondVar, mThirdVar, mContextVar);
    }

    /**
     * <p>Asserts that the sort key is correctly applied to the index level.</p>
     */
    private boolean checkSkippingWrtIndexOrder() {
        // Skipping by a variable yields ordered output only if every index field before it is
        // fixed. This walk checks that in index order. Example: order S,P,O, sort on the object
        // variable, subject and predicate constants: S and P pass as constants and O is the skip
        // field and a variable, so the result is true. If the predicate were a variable, the walk
        // would return false at P, because only C may be unbound ahead of the skip field.
        if (mSkipBy == SkipBy.NONE)
            return true;

        IndexOrder.Field aSkipField = getSkipField();
        for (IndexOrder.Field aField : mOrder.getFields()) {
            // mContextVar can be null here, and a null term is treated like a variable.
            QueryTerm aTerm = (aField == IndexOrder.Field.C) ? mContextVar : getQueryTerm(aField);

            if (aField == aSkipField) {
                return aTerm != null && aTerm.isVariable();
            }

            if (aTerm == null || aTerm.isVariable())
                return (aField == IndexOrder.Field.C);

            // A constant context field ends the walk: it is valid only when it equals the single
            // active graph.
            if (aField == IndexOrder.Field.C)
                return mContextVar.getIndex() == getSingleContext();
        }

        return true;
    }

    /**
     * Maps the skip position to the matching index field; it returns null for NONE, which callers
     * rule out first.
     */
    private IndexOrder.Field getSkipField() {
        switch (mSkipBy) {
            case X:
                return IndexOrder.Field.S;
            case Y:
                return IndexOrder.Field.P;
            case Z:
                return IndexOrder.Field.O;
            case C:
                return IndexOrder.Field.C;
            default:
                return null;
        }
    }

    /**
     * For C this returns mContextVar, which may be null.
     */
    private QueryTerm getQueryTerm(IndexOrder.Field theField) {
        switch (theField) {
            case S:
                return mFirstVar;
            case P:
                return mSecondVar;
            case O:
                return mThirdVar;
            case C:
                return mContextVar;
            default:
                throw new IllegalArgumentException("Wrong index order field: " + theField);
        }
    }

    /**
     * Returns the one graph id when exactly one concrete, non-wildcard graph is active, and -3 in
     * every other case, including null or several graphs.
     */
    private long getSingleContext() {
        return (mNamedGraphs != null && mNamedGraphs.length == 1 && !ID.isWildcard(mNamedGraphs))
               ? mNamedGraphs[0]
               : -3;
    }

    /**
     * Matches the sort key against term names. Subject wins over predicate, and predicate wins
     * over object. A match on the context replaces an earlier match only when the index is
     * context-first. Example: with ?g as both object and context, the result is Z on an order that
     * is not context-first, and C on one that is.
     */
    private SkipBy getSkipBy(IndexOrder theOrder, int theSortKey, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) {
        SkipBy aSkipBy = SkipBy.NONE;
        if (theSortKey == SortType.UNSORTED.getSingleSortKey())
            return SkipBy.NONE;

        if (theSortKey == theSubject.getName()) {
            aSkipBy = SkipBy.X;
        }
        else if (theSortKey == thePredicate.getName()) {
            aSkipBy = SkipBy.Y;
        }
        else if (theSortKey == theObject.getName()) {
            aSkipBy = SkipBy.Z;
        }
        if (theContext != null && theSortKey == theContext.getName()) {
            if (aSkipBy == SkipBy.NONE) {
                aSkipBy = SkipBy.C;
            }
            else {
                aSkipBy = theOrder.isContextFirst() ? SkipBy.C : aSkipBy;
            }
        }
        return aSkipBy;
    }

    /**
     * Each scan constructor calls this, so every scan opens a fresh iterator over the reader.
     */
    private SkippingIterator<Quad> initIter() {
        long[] aActiveGraphs = mNamedGraphs;
        // A constant context narrows the active graphs to that single id. If a non-wildcard graph
        // list does not contain it, nothing can match and an empty iterator is returned.
        if (mContextVar != null && mContextVar.isConstant()) {
            if (!ID.isWildcard(aActiveGraphs) && Arrays.binarySearch(aActiveGraphs, mContextVar.getIndex()) < 0) {
                return SkippingIterators.emptyIterator(); // initial context does not satisfy the active graphs
            }
            else {
                aActiveGraphs = new long[]{mContextVar.getIndex()};
            }
        }

        return IteratorBuilder.create(mExecutionContext.getReader(), mOrder)
                .first(mFirstVar.getIndex())
                .second(mSecondVar.getIndex())
                .third(mThirdVar.getIndex())
                .contexts(aActiveGraphs)
                .iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getSubject() {
        return mFirstVar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getPredicate() {
        return mSecondVar;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getObject() {
        return mThirdVar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getContext() {
        return mContextVar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long[] getNamedGraphs() {
        // Returns the field's own array, not a copy.
        return mNamedGraphs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The context part is left out for triple patterns that have no context term.
        return "IndexScan(order=" + mOrder + ", first=" + mFirstVar + ", second=" + mSecondVar + ", third=" + mThirdVar + (mContextVar != null
                                                                                                                           ? ", context=" + mContextVar
                                                                                                                           : "") + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Integer> getVars() {
        // Built once and then cached. Constants are left out, and a variable used in several
        // positions appears once because this is a set.
        if (mVars == null) {
            mVars = Sets.newHashSetWithExpectedSize(4);

            if (mFirstVar != null && mFirstVar.isVariable()) {
                mVars.add(mFirstVar.getName());
            }
            if (mSecondVar != null && mSecondVar.isVariable()) {
                mVars.add(mSecondVar.getName());
            }
            if (mThirdVar != null && mThirdVar.isVariable()) {
                mVars.add(mThirdVar.getName());
            }
            if (mContextVar != null && mContextVar.isVariable()) {
                mVars.add(mContextVar.getName());
            }
        }

        return mVars;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        // Cancellation is checked before every row, so a canceled query stops at the next pull.
        checkCanceled();

        if (!mScan.hasNext()) {
            return endOfData();
        }
        // The value returned by next() is not used; the scan writes the row into mMutableSolution,
        // which is returned instead.
        mScan.next();
        return mMutableSolution;
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        checkCanceled();

        // A null result means no quad lies at or beyond the requested solution. endOfData marks
        // the operator exhausted, and the null is still passed back to the caller.
        final Solution aNext = mScan.skipTo(theSoln);
        if (aNext == null) {
            endOfData();
        }
        return aNext;
    }

    protected void performReset() throws OperatorException {
        mScan.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // The operator's own close runs first; the index scan is then closed.
        super.close();
        mScan.close();
    }

    private Scan<Quad> createScan(QueryTerm theSubject, QueryTerm thePredicate,
                                  QueryTerm theObject, QueryTerm theContext) {
        // The context column is bound into solutions only when a context term exists and is a
        // variable.
        boolean aSetContext = theContext != null && !theContext.isConstant();
        // If any variable name occurs in two positions, for example ?x :p ?x, a plain scan would
        // bind mismatched quads. The filtered scan then keeps only quads whose repeated positions
        // hold equal values. The boolean arguments select which positions get bound.
        if ((!theSubject.isConstant() && (theSubject.getName() == thePredicate.getName()
                                          || theSubject.getName() == theObject.getName()
                                          || (theContext != null && theSubject.getName() == theContext.getName()))) ||
            (!thePredicate.isConstant() && (thePredicate.getName() == theSubject.getName()
                                            || thePredicate.getName() == theObject.getName()
                                            || (theContext != null && thePredicate.getName() == theContext.getName()))) ||
            (!theObject.isConstant() && (theObject.getName() == theSubject.getName()
                                         || theObject.getName() == thePredicate.getName()
                                         || (theContext != null && theObject.getName() == theContext.getName()))) ||
            (theContext != null && !theContext.isConstant() && (theContext.getName() == theSubject.getName()
                                                                || theContext.getName() == thePredicate.getName() ||
                                                                theContext.getName() == theObject.getName()))) {
            return new SameVarTernaryScan(!theSubject.isConstant(), !thePredicate.isConstant(), !theObject.isConstant(), aSetContext);
        }

        // neither term occurs twice in the pattern; independent iteration will be enough
        InternalScan aScan;
        // Selects the subclass by which of subject, predicate and object are variables, plus
        // whether the context is bound. Example: constant subject, variable predicate, constant
        // object and variable context give YCScan.
        if (theSubject.isConstant()) {
            if (thePredicate.isConstant()) {
                if (theObject.isConstant()) {
                    // All three positions constant: CScan binds only the context variable, and
                    // SingletonIndexScan binds nothing but still produces one row per matching
                    // quad.
                    if (theContext != null && !theContext.isConstant()) {
                        aScan = new CScan();
                    }
                    else {
                        aScan = new SingletonIndexScan();
                    }
                }
                else {
                    aScan = aSetContext ? new ZCScan() : new ZScan();
                }
            }
            else {
                if (theObject.isConstant()) {
                    aScan = aSetContext ? new YCScan() : new YScan();
                }
                else {
                    aScan = aSetContext ? new YZCScan() : new YZScan();
                }
            }
        }
        else {
            if (thePredicate.isConstant()) {
                if (theObject.isConstant()) {
                    aScan = aSetContext ? new XCScan() : new XScan();
                }
                else {
                    aScan = aSetContext ? new XZCScan() : new XZScan();
                }
            }
            else {
                if (theObject.isConstant()) {
                    aScan = aSetContext ? new XYCScan() : new XYScan();
                }
                else {
                    aScan = aSetContext ? new XYZCScan() : new XYZScan();
                }
            }
        }

        return aScan;
    }

    /**
     * Shared base for the scans without repeated variables. It seeks by mSkipQuad and sets
     * multiplicity before the subclass copies its positions.
     */
    private abstract class InternalScan extends Scan<Quad> {

        InternalScan() {
            // initIter reads mNamedGraphs and the pattern terms, and mMutableSolution must already
            // be set, which the constructor's order guarantees.
            super(initIter(), mMutableSolution);
        }

        @Override
        protected Solution skipTo(Solution theSoln) {
            // Writes the solution's binding for the sort variable into the seek key. Unordered
            // scans (NONE) cannot skip and throw IllegalStateException.
            switch (mSkipBy) {
                case X:
                    mSkipQuad.setX(theSoln.get(mFirstVar.getName()));
                    break;
                case Y:
                    mSkipQuad.setY(theSoln.get(mSecondVar.getName()));
                    break;
                case Z:
                    mSkipQuad.setZ(theSoln.get(mThirdVar.getName()));
                    break;
                case C:
                    mSkipQuad.setContext(theSoln.get(mContextVar.getName()));
                    break;
                default:
                    String aErr = String.format(
                            "This scan does not provide an ordered output and cannot skip through solutions:\n %s \n sort type: %s",
                            IndexScan.this, IndexScan.this.getSortType());
                    throw new IllegalStateException(aErr);
            }

            Quad aNext;
            // In a context-first index with a restricted graph list, the seek key's context must
            // be one of the active graphs, or the seek could land in a graph outside the list.
            // When the sort is on the context itself, the seek value already comes from the
            // solution.
            if (mOrder.isContextFirst() &&
                    !ID.isWildcard(mNamedGraphs) &&
                    mSkipBy != SkipBy.C) {
                long aCurrentContext = mSkipQuad.getContext();

                // A known context is moved to itself if it is listed, or to a later listed graph
                // if not. Example: graphs {10, 20, 30} and context 15: binarySearch returns -2,
                // meaning insertion point 1. The position is capped at the last index so the array
                // read stays in bounds. With no usable context, the first graph is used.
                if (aCurrentContext != ID.NO_CONTEXT && !ID.isWildcard(aCurrentContext)) {
                    int aNextPos = Arrays.binarySearch(mNamedGraphs, aCurrentContext);
                    aNextPos = aNextPos >= 0
                               ? aNextPos
                               : Math.min(mNamedGraphs.length - 1, ArrayUtil.normalizeAfter(aNextPos));
                    mSkipQuad.setContext(mNamedGraphs[aNextPos]);
                }
                else {
                    mSkipQuad.setContext(mNamedGraphs[0]);
                }

                aNext = mIter.skipTo(mSkipQuad);

                if (aNext != null) {
                    // The found quad's graph is kept so that the next skip starts from that graph
                    // rather than from an earlier one.
                    mSkipQuad.setContext(aNext.getContext());
                }
            }
            else {
                aNext = mIter.skipTo(mSkipQuad);
            }
            // computeSkipTo treats a null result from here as end of data.
            return setNullableSolution(aNext);
        }

        @Override
        protected void set(Quad theValue) {
            // Every quad counts once, so multiplicity is reset to 1 before the subclass writes its
            // bindings.
            mMutableSolution.setMultiplicity(1L);
            setSolution(theValue);
        }

        protected abstract void setSolution(Quad theTriple);
    }

    /**
     * Used when only the subject is a variable and there is no variable context.
     */
    private final class XScan extends InternalScan {

        @Override
        protected void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
        }
    }

    /**
     * Subject variable plus variable context; predicate and object are constants.
     */
    private final class XCScan extends InternalScan {

        @Override
        protected void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private final class YScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
        }
    }

    private final class YCScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private final class ZScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    private final class ZCScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private final class YZScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    private final class YZCScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private final class XYScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
        }
    }

    private final class XYCScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private final class XZScan extends InternalScan {

        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    private final class XZCScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    private final class XYZScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    private final class XYZCScan extends InternalScan {
        @Override
        protected final void setSolution(final Quad theTriple) {
            mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            mMutableSolution.set(mThirdVar.getName(), theTriple.getZ());
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    /**
     * All three positions are constants, so only the graph of each matching quad is bound.
     */
    private final class CScan extends InternalScan {
        @Override
        protected void setSolution(Quad theTriple) {
            mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    /**
     * Every term is constant, or the context is constant or absent. Each quad found only confirms
     * the pattern exists and adds a row with no new bindings.
     */
    private class SingletonIndexScan extends InternalScan {

        @Override
        protected void setSolution(Quad theTriple) {
            // Nothing to set, this is just a query to test for existence. If the triple
            // exists, and the entire stream isn't empty, then we have a match.
        }
    }

    /**
     * Filtered scan for patterns with a repeated variable. Quads from the iterator are tested by
     * checkFilterCondition. Skip targets come from getSkipTarget, and accepted quads are bound by
     * elementToSolution.
     */
    private class SameVarTernaryScan extends GenericFilteredScan<Quad> {
        /**
         * Whether each position is a variable that must be copied into the solution; setC is true
         * only for a variable context.
         */
        private final boolean setX;
        private final boolean setY;
        private final boolean setZ;
        private final boolean setC;

        SameVarTernaryScan(final boolean theSetX, final boolean theSetY, final boolean theSetZ, final boolean theSetC) {
            super(initIter(), mMutableSolution, mSkipBy);

            setX = theSetX;
            setY = theSetY;
            setZ = theSetZ;
            setC = theSetC;
        }

        @Override
        boolean checkFilterCondition(final Quad theQuad) {
            // cn is -1 when there is no context term, so that name never matches a real variable
            // in the checks below.
            int fn = mFirstVar.getName(),
                sn = mSecondVar.getName(),
                tn = mThirdVar.getName(),
                cn = mContextVar == null ? -1 : mContextVar.getName();

            // Each pair of positions with the same variable name must carry equal ids. Example: ?x
            // :p ?x rejects the quad (5, p, 7) and accepts (5, p, 5). The non-short-circuit &
            // gives the same truth value as && here.
            if (!mFirstVar.isConstant()) {
                if (fn == sn & theQuad.getX() != theQuad.getY()) return false;
                if (fn == tn & theQuad.getX() != theQuad.getZ()) return false;
                if (fn == cn & theQuad.getX() != theQuad.getContext()) return false;
            }

            if (!mSecondVar.isConstant()) {
                if (sn == fn & theQuad.getY() != theQuad.getX()) return false;
                if (sn == tn & theQuad.getY() != theQuad.getZ()) return false;
                if (sn == cn & theQuad.getY() != theQuad.getContext()) return false;
            }

            if (!mThirdVar.isConstant()) {
                if (tn == fn & theQuad.getZ() != theQuad.getX()) return false;
                if (tn == sn & theQuad.getZ() != theQuad.getY()) return false;
                if (tn == cn & theQuad.getZ() != theQuad.getContext()) return false;
            }

            // These repeat the pairs checked above from the context side; the result does not
            // change.
            if (mContextVar != null && !mContextVar.isConstant()) {
                if (cn == fn & theQuad.getContext() != theQuad.getX()) return false;
                if (cn == sn & theQuad.getContext() != theQuad.getY()) return false;
                if (cn == tn & theQuad.getContext() != theQuad.getZ()) return false;
            }

            return true;
        }

        @Override
        Quad getSkipTarget(Solution theSoln, SkipBy theSkipBy) {
            // Builds the seek key from the sort variable's binding. It also writes that value into
            // at most one other position with the same name, so the key agrees with the repeat.
            // Example: for ?x :p ?x sorted by ?x bound to 9, both X and Z become 9 while the
            // constant predicate stays in place.
            int fn = mFirstVar.getName(),
                sn = mSecondVar.getName(),
                tn = mThirdVar.getName(),
                cn = mContextVar == null ? -1 : mContextVar.getName();
            switch (theSkipBy) {
                case X:
                    mSkipQuad.setX(theSoln.get(mFirstVar.getName()));
                    // The else-if chain updates only the first matching repeat; a variable used in
                    // three positions gets only two of them set.
                    if (fn == sn) {
                        mSkipQuad.setY(theSoln.get(mFirstVar.getName()));
                    }
                    else if (fn == tn) {
                        mSkipQuad.setZ(theSoln.get(mFirstVar.getName()));
                    }
                    else if (fn == cn) {
                        mSkipQuad.setContext(theSoln.get(mFirstVar.getName()));
                    }
                    break;

                case Y:
                    mSkipQuad.setY(theSoln.get(mSecondVar.getName()));
                    if (sn == fn) {
                        mSkipQuad.setX(theSoln.get(mSecondVar.getName()));
                    }
                    else if (sn == tn) {
                        mSkipQuad.setZ(theSoln.get(mSecondVar.getName()));
                    }
                    else if (sn == cn) {
                        mSkipQuad.setContext(theSoln.get(mSecondVar.getName()));
                    }
                    break;

                case Z:
                    mSkipQuad.setZ(theSoln.get(mThirdVar.getName()));
                    if (tn == fn) {
                        mSkipQuad.setX(theSoln.get(mThirdVar.getName()));
                    }
                    else if (tn == sn) {
                        mSkipQuad.setY(theSoln.get(mThirdVar.getName()));
                    }
                    else if (tn == cn) {
                        mSkipQuad.setContext(theSoln.get(mThirdVar.getName()));
                    }
                    break;

                case C:
                    mSkipQuad.setContext(theSoln.get(mContextVar.getName()));
                    if (cn == fn) {
                        mSkipQuad.setX(theSoln.get(mContextVar.getName()));
                    }
                    else if (cn == sn) {
                        mSkipQuad.setY(theSoln.get(mContextVar.getName()));
                    }
                    else if (cn == tn) {
                        mSkipQuad.setZ(theSoln.get(mContextVar.getName()));
                    }
                    break;

                default:
                    throw new IllegalStateException("This scan isn't supposed to skip");
            }

            return mSkipQuad;
        }

        @Override
        void elementToSolution(Quad theQuad) {
            // A repeated variable is written once per position with the same value, which
            // checkFilterCondition has already guaranteed.
            if (setX) {
                solution.set(mFirstVar.getName(), theQuad.getX());
            }
            if (setY) {
                solution.set(mSecondVar.getName(), theQuad.getY());
            }
            if (setZ) {
                solution.set(mThirdVar.getName(), theQuad.getZ());
            }
            if (setC) {
                solution.set(mContextVar.getName(), theQuad.getContext());
            }
            // As in InternalScan.set, every accepted quad yields a row of multiplicity 1.
            solution.setMultiplicity(1L);
        }
    }
}
