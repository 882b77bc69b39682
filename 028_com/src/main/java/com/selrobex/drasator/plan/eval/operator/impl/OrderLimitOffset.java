/*
 * Sorts an argument's solutions by the order list while keeping only the first offset plus limit
 * of them, so the whole input never has to be held. On the first computeNext the argument is
 * drained into a sorted, bounded buffer, and each later call hands out the next buffered solution
 * in order. performReset clears only the iterator, so after a reset the cached buffer is replayed
 * without reading the argument again.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.OrderByOperator;
import com.selrobex.drasator.plan.eval.operator.SliceOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionModifier;
import com.selrobex.drasator.plan.eval.operator.util.OrderableSolution;
import com.selrobex.drasator.plan.eval.operator.util.OrderableSolutionComparator;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

final class OrderLimitOffset extends AbstractUnaryOperator
        implements SliceOperator, OrderByOperator, SolutionModifier {
    private final List<OrderBy> mOrderBy;
    private final long mLimit;
    private final long mOffset;
    private ObjectArrayList<OrderableSolution> mResultList;
    private Iterator<Solution> mResults;

    OrderLimitOffset(final ExecutionContext theIndex,
                     final Operator theArg,
                     final List<OrderBy> theOrder,
                     final long theOffset,
                     final long theLimit) {
        // The operator's sort type is derived from the order list.
        super(theIndex, theArg, OrderOp.getSortType(theOrder));
        mLimit = theLimit;
        mOffset = theOffset;
        mOrderBy = theOrder;
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        return new OrderLimitOffset(mExecutionContext, theArg, mOrderBy, mOffset, mLimit);
    }

    @Override
    public void close() throws OperatorException {
        super.close();
    }

    @Override
    public boolean hasLimit() {
        // -1 marks the absence of a limit.
        return mLimit != -1L;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        // Visitors see this operator as an OrderByOperator rather than as a slice.
        theVisitor.visit((OrderByOperator) this);
    }

    @Override
    public String toString() {
        StringBuilder aBy = new StringBuilder();
        for (OrderBy aOrderBy : mOrderBy) {
            if (aBy.length() > 0) {
                aBy.append(", ");
            }
            if (aOrderBy.isAscending()) {
                aBy.append("ASC(");
            }
            aBy.append(aOrderBy.getExpression().toString());
            if (aOrderBy.isAscending()) {
                aBy.append(")");
            }
        }
        return "Order(" + aBy + ", limit=" + mLimit + ", offset=" + mOffset + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // The sorted list is built only once; the iterator over it is recreated whenever it has
        // been cleared.
        if (mResults == null) {
            if (mResultList == null) {
                mResultList = sortedResults();
            }
            mResults = Iterators.transform(CarrotUtil.iterator(mResultList.iterator()),
                    theOrderable -> theOrderable.solution()
            );
        }
        if (!mResults.hasNext()) {
            return endOfData();
        }
        return mResults.next();
    }

    private ObjectArrayList<OrderableSolution> sortedResults() throws OperatorException {

        // Example: offset 5 and limit 10 give maxSize 15, and the buffer is preallocated to 25
        // slots; Ints.checkedCast throws if maxSize plus 10 exceeds the int range.
        final Function<Solution, OrderableSolution> xform = OrderableSolution.transform(getMappings(), mOrderBy);
        final long maxSize = mLimit + mOffset;
        final Comparator<OrderableSolution> aComparator = new OrderableSolutionComparator(mOrderBy);

        final ObjectArrayList<OrderableSolution> results = new ObjectArrayList<OrderableSolution>(0);

        // initialize the buffer to maxSize + 10 so we don't need any resizing, since it doesn't make sense
        // to let it grow over maxSize
        results.buffer = new OrderableSolution[Ints.checkedCast(maxSize + 10L)];

        // pipe-line our arg
        while (getArg().hasNext()) {
            final Solution aSoln = getArg().next();
            final OrderableSolution aOrdSoln = xform.apply(aSoln);
            if (!results.isEmpty()) {
                // Binary search over the filled part of the buffer; a non-negative slot means an
                // entry comparing equal to the new solution was found.
                final int slot = ArrayUtil.deferredEqualityBinarySearch((OrderableSolution[]) results.buffer, aOrdSoln, 0, results.size(), aComparator);
                if (slot >= 0) {
                    if (slot <= maxSize) {
                        final OrderableSolution aResult = results.get(slot);
                        // An identical solution is merged by adding its multiplicity, so
                        // duplicates occupy one slot; a solution that only ties in ordering is
                        // inserted beside it.
                        if (aResult.solution().equals(aSoln)) {
                            aResult.incrementMultiplicity(aSoln.getMultiplicity());
                        }
                        else {
                            results.insert(slot, aOrdSoln.copy());
                        }
                    }
                }
                else {
                    // Converts the negative result into the insertion point; a solution whose
                    // position would fall at or beyond maxSize cannot be among the kept ones and
                    // is dropped.
                    final int pos = ArrayUtil.normalizeAfter(slot);
                    if (pos < maxSize) {
                        results.insert(pos, aOrdSoln.copy());
                    }
                }
                // Trimming keeps the buffer at maxSize. Example: with maxSize 3 and buffered keys
                // 1, 3 and 5, a key of 2 is inserted at position 1 and the 5 is cut, while a key
                // of 6 gets position 3 and is never inserted.
                if (results.size() > maxSize) {
                    results.removeRange((int) maxSize, results.size());
                }
            }
            else {
                // The first solution needs no search.
                results.add(aOrdSoln.copy());
            }
        }
        return results;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        mResults = null;
    }
}
