/*
 * Computes the length of an RDF list for a scan whose subject is the list and whose object is a
 * variable that receives the count. The planner-facing methods describe, rebuild and expose that
 * scan's terms, and createIterator hands them to LengthIterator. LengthIterator starts at the
 * current list head and follows the first and rest links until it reaches nil. It then binds the
 * node count, or binds a malformed-list reason literal to the same output variable.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.google.common.base.Preconditions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Service query that computes the length of an RDF list.
 *
 */
public class RdfListLengthServiceQuery extends RdfListServiceQuery {

    final QueryTerm mList;

    final QueryTerm mOutput;

    /**
     * The object must be a variable because the computed length is bound to it, so a constant
     * object is rejected here.
     */
    public RdfListLengthServiceQuery(final ScanNode theScan) {
        super(ListFunctionVocabulary.LIST_LENGTH, theScan);
        Preconditions.checkArgument(theScan.getObject().isVariable(), "List length term must be a variable but got " + theScan.getObject());
        mList = theScan.getSubject();
        mOutput = theScan.getObject();
    }

    @Override
    public String explain(final PlanVarInfo theVarInfo) {
        final QueryTermRenderer aRenderer = new QueryTermRenderer(theVarInfo);
        return "ListLength(" + aRenderer.render(mList) + ", " + aRenderer.render(mOutput) + ")";
    }

    /**
     * The returned builder only accepts ScanNode bodies, which is why build can cast mBody and
     * pass it straight to the constructor.
     */
    @Override
    public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
        return new PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder() {
            @Override
            public PlanNodeBodyServiceQuery build() {
                return new RdfListLengthServiceQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder body(final PlanNode theBody) {
                Preconditions.checkArgument(theBody instanceof ScanNode);
                return super.body(theBody);
            }
        }.body(body());
    }

    @Override
    public QueryTerm listTerm() {
        return mList;
    }

    /**
     * The only parameter is the output variable, which LengthIterator reads back as
     * mParams.get(0).
     */
    @Override
    public List<QueryTerm> params() {
        return Collections.singletonList(mOutput);
    }

    @Override
    public ListFunctionIterator createIterator(final ExecutionContext theContext, SortType theSortType, QueryTerm theList,
                                               List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
        return new LengthIterator(theContext, theSortType, theList, theParams, theSolutionInitializer);
    }

    static class LengthIterator extends ListFunctionIterator {
        public LengthIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
        }

        int lengthVar() {
            return mParams.get(0).getName();
        }

        /**
         * Walks the whole list in one call. For a then b then nil, a's rest is b and the size
         * becomes 1, then b's rest is nil and the size becomes 2, so 2 is bound. A head that is
         * already nil skips the loop and yields no solution.
         */
        @Override
        protected Solution computeNext() {
            long aSize = 0;

            // list nodes already visited, used to detect cycles
            final LongSet aSeen = new LongHashSet();

            // The head is recorded before the walk so that a rest link pointing back to it is
            // caught as a cycle.
            if (mCurrHead != mNil) {
                aSeen.add(mCurrHead);
            }

            while (mCurrHead != mNil) {
                try (final CloseableLongIterator aFirstStream = objectsOf(mCurrHead, mFirst);
                     final CloseableLongIterator aRestStream = objectsOf(mCurrHead, mRest)) {

                    // A first node with neither a first nor a rest is treated as not being a list
                    // at all, so it produces no row instead of a malformed reason.
                    if (aSize == 0 && !aFirstStream.hasNext() && !aRestStream.hasNext()) {
                        return endOfData();
                    } else if (!aFirstStream.hasNext()) {
                        return malformed(ListFunctionVocabulary.MALFORMED_FIRST);
                    }
                    aFirstStream.next();
                    if (aFirstStream.hasNext()) {
                        return malformed(ListFunctionVocabulary.MALFORMED_FIRST);
                    }

                    if (!aRestStream.hasNext()) {
                        return malformed(ListFunctionVocabulary.MALFORMED_REST);
                    }
                    final long aRest = aRestStream.next();
                    if (aRestStream.hasNext()) {
                        return malformed(ListFunctionVocabulary.MALFORMED_REST);
                    }

                    // A rest link must point to another node or nil, so a literal rest value is
                    // rejected.
                    final Value aRestValue = mContext.getMappings().getValue(aRest);
                    if (aRestValue instanceof Literal) {
                        return malformed(ListFunctionVocabulary.MALFORMED_REST);
                    }

                    // LongSet.add returns false for an id that is already present, which signals a
                    // revisited node.
                    if (!aSeen.add(aRest)) {
                        return malformed(ListFunctionVocabulary.CONTAINS_CYCLE);
                    }

                    // Advancing to nil before returning makes the next call skip the loop and end
                    // the data, so each head yields at most one row.
                    mCurrHead = aRest;
                    aSize++;
                    if (aRest == mNil) {
                        mSolution.setValue(lengthVar(), Values.literal(aSize), mContext.getMappings());
                        return mSolution;
                    }
                }
            }
            return endOfData();
        }

        /**
         * The reason literal takes the place of the length in the output variable. Resetting the
         * head to nil ends iteration on the next call.
         */
        private Solution malformed(final Literal theReason) {
            mSolution.setValue(lengthVar(), theReason, mContext.getMappings());
            mCurrHead = mNil;
            return mSolution;
        }
    }
}
