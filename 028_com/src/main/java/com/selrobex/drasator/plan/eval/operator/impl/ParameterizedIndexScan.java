/*
 * An index scan over one triple pattern in which one of subject, predicate or object is a
 * parameter, whose value is supplied again for each evaluation. translate builds the scan. It
 * replaces the constant in the parameter position with a variable, picks an index order that can
 * serve that pattern, and sets the first value. setParameterValue pins the parameter field in the
 * lower bound, the upper bound and the skip target, then re-ranges the iterator if one exists.
 * copyForTerms rebinds the parameter for a new constant, sharing the bound quads and the iterator
 * when the context is unchanged. Results never expose the parameter variable: it is dropped from
 * getVars and zeroed in each solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An index scan specialized on a specific field (subject, predicate or object).
 * <p>
 * The scan is translated into a range pattern, e.g. <code>s p ?x</code>, <code>s ?x o</code> or
 * <code>?x p o</code>. If the original triple pattern was fully constant, e.g. in <code>s p o</code>, a variable
 * <code>?x</code> is introduced to fulfill the corresponding role.
 * </p>
 * <p>
 * The value of the parameterized field is set per evaluation, so the scan is restricted to the matching range and
 * the underlying index iterator is reused.
 * </p>
 */
public class ParameterizedIndexScan extends IndexScan {

    private static final Logger LOGGER = LoggerFactory.getLogger(ParameterizedIndexScan.class);

    /**
     * Created lazily by createIndexIterator and shared with copies made by the copy constructor.
     * While it is null, setParameterValue only updates the bounds.
     */
    private ReusableRangeIterator<Quad> mIndexIterator = null;

    /**
     * Only S, P or O; the constructor throws for any other field and translate rejects C.
     */
    private final IndexOrder.Field mParameterField;

    /**
     * Variable id that stands in the parameter position after parameterization; it is removed from
     * getVars and cleared to 0 in each returned solution.
     */
    private final int mParameterVar;

    /**
     * The term that first occupied the parameter position; getSubject, getPredicate and getObject
     * report its variable name through varNameOf.
     */
    private final QueryTerm mOriginalTerm;

    /**
     * Range corners handed to the iterator. The copy constructor shares these objects by
     * reference, so a later setParameterValue on either scan changes both.
     */
    private final MutableQuad mLowerBound;

    private final MutableQuad mUpperBound;

    private ParameterizedIndexScan(final ExecutionContext theExecutionContext,
                                   final IndexOrder theOrder,
                                   final IndexOrder.Field theParameterField,
                                   final QueryTerm theOriginalTerm,
                                   final int theSortKey,
                                   final QueryTerm theSubject,
                                   final QueryTerm thePredicate,
                                   final QueryTerm theObject,
                                   final QueryTerm theContext,
                                   final long[] theNamedGraphs) {
        super(theExecutionContext, theOrder, theSortKey, theSubject, thePredicate, theObject, theContext, theNamedGraphs);

        // All components start at 0; setBounds then fills in the fixed parts, and the parameter
        // component stays 0 until setParameterValue sets it.
        mLowerBound = Quads.mutable(0L, 0L, 0L);
        mUpperBound = Quads.mutable(0L, 0L, 0L);
        mParameterField = theParameterField;
        mOriginalTerm = theOriginalTerm;
        // In the pattern passed here the parameter position holds the variable made by
        // parameterizeTerms, so its name becomes the parameter variable.
        switch (mParameterField) {
            case S:
                mParameterVar = theSubject.getName();
                break;
            case P:
                mParameterVar = thePredicate.getName();
                break;
            case O:
                mParameterVar = theObject.getName();
                break;
            default:
                throw new IllegalArgumentException();
        }
        setBounds(theExecutionContext, theSubject, thePredicate, theObject, theContext, theNamedGraphs);
    }

    /**
     * Shares the iterator and bound quads with the source rather than copying them.
     */
    private ParameterizedIndexScan(final ParameterizedIndexScan scan) {
        super(scan);

        mIndexIterator = scan.mIndexIterator;
        mLowerBound = scan.mLowerBound;
        mUpperBound = scan.mUpperBound;
        mParameterField = scan.mParameterField;
        mOriginalTerm = scan.mOriginalTerm;
        mParameterVar = scan.mParameterVar;
    }

    private void setBounds(ExecutionContext theExecutionContext, final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, final QueryTerm theContext, final long[] theNamedGraphs) {
        // A constant pins both bounds to its index; a free field other than the parameter spans 0
        // to Long.MAX_VALUE; the parameter field is left alone for setParameterValue.
        if (theSubject.isConstant()) {
            mLowerBound.setX(theSubject.getIndex());
            mUpperBound.setX(theSubject.getIndex());
        } else if (mParameterField != IndexOrder.Field.S) {
            mUpperBound.setX(Long.MAX_VALUE);
        }

        if (thePredicate.isConstant()) {
            mLowerBound.setY(thePredicate.getIndex());
            mUpperBound.setY(thePredicate.getIndex());
        } else if (mParameterField != IndexOrder.Field.P) {
            mUpperBound.setY(Long.MAX_VALUE);
        }

        if (theObject.isConstant()) {
            mLowerBound.setZ(theObject.getIndex());
            mUpperBound.setZ(theObject.getIndex());
        } else if (mParameterField != IndexOrder.Field.O) {
            mUpperBound.setZ(Long.MAX_VALUE);
        }

        // A constant context pins the range; otherwise it spans -3 to Long.MAX_VALUE.
        if (theContext != null && theContext.isConstant()) {
            mLowerBound.setContext(theContext.getIndex());
            mUpperBound.setContext(theContext.getIndex());
        }
        else {
            mLowerBound.setContext(-3L);
            mUpperBound.setContext(Long.MAX_VALUE);
        }

        // A non-wildcard graph list overrides the context bounds with its first and last elements,
        // e.g. graphs {5, 9, 12} give context range 5 to 12.
        if (!ID.isWildcard(theNamedGraphs)) {
            mLowerBound.setContext(theNamedGraphs[0]);
            mUpperBound.setContext(theNamedGraphs[theNamedGraphs.length-1]);
        }
        else {
            // With wildcard graphs, a reader that reports a single context pins the range to it,
            // overriding even a constant context set above.
            long singleContext = theExecutionContext.getReader().getSingleContext();
            if(!ID.isWildcard(singleContext)) {
                mLowerBound.setContext(singleContext);
                mUpperBound.setContext(singleContext);
            }
        }
    }

    @Override
    public Set<Integer> getVars() {
        // The parameter's values come from outside the scan, so it is not listed among the
        // variables this scan binds.
        return Sets.difference(super.getVars(), Collections.singleton(mParameterVar));
    }

    private Solution unsetParameterVariable(Solution solution) {
        // Null marks the end of the scan and passes through unchanged.
        if (solution != null) solution.set(mParameterVar, 0L);
        return solution;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return unsetParameterVariable(super.computeNext());
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        return unsetParameterVariable(super.computeSkipTo(theSoln));
    }

    @Override
    void checkSkippingWrtIndexOrder(final ScanOperator.SkipBy theSkipBy,
                                    final IndexOrder theOrder,
                                    final QueryTerm theFirstVar,
                                    final QueryTerm theSecondVar,
                                    final QueryTerm theThirdVar,
                                    final QueryTerm theContextVar,
                                    final long[] theActiveGraph) {
        QueryTerm fst = theFirstVar;
        QueryTerm snd = theSecondVar;
        QueryTerm thd = theThirdVar;
        // The literal only serves to put a constant in the parameter position, so the superclass
        // judges skipping as if that field were bound.
        Constant parameterValue = Expressions.constant(BooleanLiteral.TRUE);

        switch (mParameterField) {
            case S:
                fst = parameterValue;
                break;
            case P:
                snd = parameterValue;
                break;
            case O:
                thd = parameterValue;
                break;
        }

        super.checkSkippingWrtIndexOrder(theSkipBy,
                theOrder,
                fst, snd, thd, theContextVar, theActiveGraph);
    }

    @Override
    SkippingIterator<Quad> createIndexIterator() {
        // The base iterator is wrapped once and ranged with the current bounds; every later call
        // returns that same instance.
        if(mIndexIterator == null) {
            mIndexIterator = new ReusableRangeIterator<>(super.createIndexIterator());
            mIndexIterator.setRange(mLowerBound, mUpperBound);
        }
        return mIndexIterator;
    }

    void setParameterValue(Constant theValue) {
        // State is reset before the new value is applied, so the next evaluation starts over on
        // the new range.
        resetState();

        // Pins the parameter component of both bounds and the skip target, e.g. parameter P with
        // value index 42 gives lower.y = upper.y = 42. There is no default branch, so any other
        // field changes nothing.
        switch (mParameterField) {
            case S:
                mLowerBound.setX(theValue.getIndex());
                mUpperBound.setX(theValue.getIndex());
                mSkipTarget.setX(theValue.getIndex());
                break;
            case P:
                mLowerBound.setY(theValue.getIndex());
                mUpperBound.setY(theValue.getIndex());
                mSkipTarget.setY(theValue.getIndex());
                break;
            case O:
                mLowerBound.setZ(theValue.getIndex());
                mUpperBound.setZ(theValue.getIndex());
                mSkipTarget.setZ(theValue.getIndex());
                break;
        }

        // Without an iterator yet, createIndexIterator applies these bounds when it first builds
        // one.
        if(mIndexIterator != null) {
            mIndexIterator.setRange(mLowerBound, mUpperBound);
        }
    }

    @Override
    public QueryTerm getSubject() {
        // With a subject parameter, reports a MarkerConstant that carries the original variable
        // name and the current value from the lower bound.
        return mParameterField == IndexOrder.Field.S ? new MarkerConstant(varNameOf(mOriginalTerm), mLowerBound.getX(), mExecutionContext.getMappings()) : super.getSubject();
    }

    @Override
    public QueryTerm getPredicate() {
        return mParameterField == IndexOrder.Field.P ? new MarkerConstant(varNameOf(mOriginalTerm), mLowerBound.getY(), mExecutionContext.getMappings()) : super.getPredicate();
    }

    @Override
    public QueryTerm getObject() {
        return mParameterField == IndexOrder.Field.O ? new MarkerConstant(varNameOf(mOriginalTerm), mLowerBound.getZ(), mExecutionContext.getMappings()) : super.getObject();
    }

    private int varNameOf(QueryTerm theTerm) {
        // A MarkerConstant keeps the variable it stood for; any other term gives its own name.
        return theTerm instanceof MarkerConstant ? ((MarkerConstant) theTerm).getVarName() : theTerm.getName();
    }

    @Override
    IndexScan copyForTerms(final QueryTerm theSubject,
                           final QueryTerm thePredicate,
                           final QueryTerm theObject,
                           final QueryTerm theContext) {

        // at most one of subject, predicate and object is expected to differ from ours, otherwise
        // fall back to a plain copy of the scan
        int diff = 0;
        // Counts how many of the caller's subject, predicate and object differ from this scan's
        // pattern; a proper rebinding changes only the parameter position.
        if(!theSubject.equals(mFirstVar)) {
            diff++;
        }
        if(!thePredicate.equals(mSecondVar)) {
            diff++;
        }
        if(!theObject.equals(mThirdVar)) {
            diff++;
        }

        // With more than one difference this cannot be treated as a rebinding, so it asserts when
        // assertions are on, logs a warning and falls back to the superclass copy.
        if(diff > 1) {
            assert false : "incorrect usage of parameterized scans";
            LOGGER.warn("Incorrect usage of a parameterized scan {} (param {}), reusing for {} {} {}",
                        super.toString(), mParameterField, theSubject, thePredicate, theObject);
            return super.copyForTerms(theSubject, thePredicate, theObject, theContext);
        }

        ParameterizedIndexScan result;

        // A new context needs a fresh scan with its own bounds and active graph, built from this
        // scan's parameterized pattern. An unchanged context shares state through the copy
        // constructor, and this scan detaches from the iterator.
        if(!Objects.equals(theContext, mContextVar)) {
            result = new ParameterizedIndexScan(mExecutionContext, mOrder, mParameterField, mOriginalTerm,
                                                mSortType.getSingleSortKey(), mFirstVar, mSecondVar, mThirdVar, theContext, getNewActiveGraph(theContext));
        }
        else {
            result = new ParameterizedIndexScan(this);
            detachIndexIterator();
        }

        // The new value is taken from the caller's term at the parameter position and cast to
        // Constant, so a non-constant term there throws ClassCastException.
        result.setParameterValue(selectParameterValue(theSubject, thePredicate, theObject));
        result.initIndexIterator();

        return result;
    }

    private Constant selectParameterValue(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
        // The default branch only throws if the field is none of S, P or O.
        switch (mParameterField) {
            case S:
                return (Constant) theSubject;
            case P:
                return (Constant) thePredicate;
            case O:
                return (Constant) theObject;
            default:
                throw new IllegalStateException("unexpected parameter field: " + mParameterField);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", parameterized by " + mParameterField;
    }

    static ParameterizedIndexScan translate(final ExecutionContext execCxt,
                                            final int sortKey,
                                            final QueryTerm subject,
                                            final QueryTerm predicate,
                                            final QueryTerm object,
                                            final QueryTerm context,
                                            final long[] activeGraph,
                                            final IndexOrder.Field paramField) {
        // The context cannot be the parameter; only S, P or O.
        Preconditions.checkArgument(paramField != IndexOrder.Field.C);
        // The term in the parameter position must be constant, since its value becomes the first
        // parameter value.
        Preconditions.checkArgument(Expressions.isConstant(getTerm(subject, predicate, object, context, paramField)));

        // Null when the sort key names none of the terms.
        IndexOrder.Field sortField = getSortField(subject, predicate, object, context, sortKey);
        QueryTerm[] pscan = parameterizeTerms(subject, predicate, object, context, paramField);
        // The context counts as fixed when it is a constant or the reader holds only one context.
        boolean singleCxt = Expressions.isConstant(context) || execCxt.getReader().hasSingleContext();

        // Takes the first order that can sort by the parameter field on the parameterized pattern.
        // When sortKey is not negative it must also sort by the sort field on the original
        // pattern. If no order fits, it throws IllegalArgumentException.
        IndexOrder paramIdx = execCxt.getReader().getOrders().stream()
            .filter(idx -> PlanUtil.supportsSortBy(idx, paramField, pscan[0], pscan[1], pscan[2], context, singleCxt) &&
                           (sortKey < 0 || PlanUtil.supportsSortBy(idx, sortField, subject, predicate, object, context, singleCxt)))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No index available for parameterizing " + Arrays.toString(pscan) + " on " + paramField));

        // pscan[4] is the original parameter term; pscan[0..2] hold the pattern with the parameter
        // variable in place.
        ParameterizedIndexScan translated = new ParameterizedIndexScan(execCxt, paramIdx, paramField, pscan[4], sortKey, pscan[0], pscan[1], pscan[2], context, activeGraph);
        // The initial value is the original constant at the position parameterizeTerms replaced.
        translated.setParameterValue(getParamValue(new QueryTerm[] {subject, predicate, object}, pscan));

        // The explain rendering is built only when trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            ExplainRenderer renderer = new ExplainRenderer();
            renderer.setNamespaces(Collections.emptyList());
            LOGGER.trace("Parameterized {} by values of {}",
                         renderer.render(PlanNodes.scan()
                                                  .order(paramIdx)
                                                  .subject(subject)
                                                  .predicate(predicate)
                                                  .object(object)
                                                  .context(context)
                                                  .build(), execCxt.getPlan().getVarInfo())
                                 .trim(),
                         paramField);
        }

        return translated;
    }

    private static Expression getTerm(final QueryTerm subject,
                                      final QueryTerm predicate,
                                      final QueryTerm object,
                                      final QueryTerm context,
                                      final IndexOrder.Field field) {
        // Returns the term of the given field from the mapping of S, P, O and C to the passed
        // terms.
        return PlanUtil.mapIndexOrderFieldToVariable(subject, predicate, object, context)
                                                   .apply(field);
    }

    /**
     * Returns the parameter value from an original plus parameterized scan.
     */
    private static Constant getParamValue(final QueryTerm[] original,
                                          final QueryTerm[] parameterized) {
        // Compares by identity: parameterizeTerms copies every reference except the replaced one,
        // so the first mismatch is the parameter position. Only S, P and O are checked; null is
        // returned if none differs.
        for (int i = 0; i < original.length; i++) {
            if (original[i] != parameterized[i]) {
                return (Constant) original[i];
            }
        }

        return null;
    }

    private static IndexOrder.Field getSortField(final QueryTerm subject,
                                                 final QueryTerm predicate,
                                                 final QueryTerm object,
                                                 final QueryTerm context,
                                                 final int sortKey) {
        // Checks S, P and O in that order and C only when the context is a variable; null if none
        // carries the sort key's name.
        if (subject.getName() == sortKey) {
            return IndexOrder.Field.S;
        }
        else if (predicate.getName() == sortKey) {
            return IndexOrder.Field.P;
        }
        else if (object.getName() == sortKey) {
            return IndexOrder.Field.O;
        }
        else if (Expressions.isVariable(context) && context.getName() == sortKey) {
            return IndexOrder.Field.C;
        }
        else {
            return null;
        }
    }

    /**
     * Returns a new set of terms where the specified field has been replaced with a variable; the original term of
     * that field is stored as the last element of the array. If the original term is a marker constant, its variable
     * is reused, otherwise a fresh variable is chosen.
     */
    private static QueryTerm[] parameterizeTerms(final QueryTerm subject,
                                                 final QueryTerm predicate,
                                                 final QueryTerm object,
                                                 final QueryTerm context,
                                                 final IndexOrder.Field paramField) {
        // Slots 0 to 3 hold S, P, O and C; slot 4 receives the original parameter term.
        QueryTerm[] terms = new QueryTerm[5];
        terms[0] = subject;
        terms[1] = predicate;
        terms[2] = object;
        terms[3] = context;

        // Indexing by ordinal relies on S, P, O and C having ordinals 0 to 3, matching the array
        // layout.
        int i = paramField.ordinal();
        QueryTerm paramTerm = terms[i];
        // -1 means the term is not a MarkerConstant, so a fresh variable is needed.
        int var = paramTerm instanceof MarkerConstant ? ((MarkerConstant)paramTerm).getVarName() : -1;
        terms[terms.length - 1] = paramTerm;

        if (var < 0) { // paramTerm is not a marker constant
            // find a free var name
            var = Stream.of(terms)
                .filter(Objects::nonNull)
                .map(QueryTerm::getName)
                .mapToInt(Integer::intValue)
                .max()
                .orElse(0) + 1;
        }

        // The replacement variable goes in the parameter slot while slot 4 keeps the original
        // term.
        terms[i] = Expressions.variable(var);

        return terms;
    }
}
