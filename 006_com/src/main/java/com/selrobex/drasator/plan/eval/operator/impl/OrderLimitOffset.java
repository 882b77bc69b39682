/*
 * Implements ORDER BY together with LIMIT and OFFSET. The first computeNext drains the argument
 * into an array kept in comparator order, then serves rows from an iteration over it. Rows are
 * wrapped as OrderableSolution for comparison, and rows equal as solutions are merged by adding up
 * their multiplicity. When a limit is set, only the first limit + offset rows are kept.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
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
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.List;

/**
 * <p>Combined implementation of ORDER BY/LIMIT/OFFSET support.</p>
 */
final class OrderLimitOffset extends AbstractUnaryOperator implements SliceOperator, OrderByOperator, SolutionModifier {

    /**
     * -1 means no limit, as hasLimit shows; any other value caps how many rows sort keeps.
     */
    private final long mLimit;
    private final long mOffset;
    private final List<OrderBy> mOrderBy;

    private Iteration<Solution, OperatorException> mResults;

    OrderLimitOffset(final ExecutionContext theIndex, final Operator theArg, final List<OrderBy> theOrder, final long theOffset, final long theLimit) {
        super(theIndex, theArg, OrderOp.getSortType(theOrder));

        mLimit = theLimit;
        mOffset = theOffset;
        mOrderBy = theOrder;
    }

    @Override
    public void close() throws OperatorException {
        super.close();

        if (mResults != null) {
            mResults.close();
        }
    }

    @Override
    public boolean hasLimit() {
        return mLimit != -1L;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit((OrderByOperator) this);
    }

    @Override
    public String toString() {
        final StringBuilder aBy = new StringBuilder();

        for (OrderBy aOrderBy : mOrderBy) {
            if (aBy.length() > 0) {
                aBy.append(", ");
            }
            if (aOrderBy.isAscending()) {
                aBy.append("ASC(");
            }
            aBy.append(aOrderBy.getProvider().toString());
            if (aOrderBy.isAscending()) {
                aBy.append(")");
            }
        }

        return "Order(" + aBy +  ", limit=" + mLimit + ", offset=" + mOffset + ")";
    }

    private boolean _hasNext() throws OperatorException {
        return getArg().hasNext() || (mResults != null && mResults.hasNext());
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        if (!_hasNext()) {
            return endOfData();
        }

        // Sorting happens lazily, on the first call that finds the argument non-empty. After that
        // the argument is drained, so _hasNext depends only on mResults.
        if (mResults == null) {
            sort();

            if (!mResults.hasNext()) {
                return endOfData();
            }
        }

        return mResults.next();
    }

    /**
     * Consumes the argument and keeps only the first limit + offset solutions in sorted order, merging equal
     * solutions by adding up their multiplicity.
     */
    private void sort() throws OperatorException {
        final Function<Solution, OrderableSolution> xform = OrderableSolution.transform(getMappings(), mOrderBy);

        // With limit 10 and offset 5, 15 rows are kept. With no limit, nothing is trimmed.
        final long maxSize = hasLimit() ? mLimit + mOffset : Long.MAX_VALUE;
        final Comparator<OrderableSolution> aComparator = new OrderableSolutionComparator(mOrderBy);

        ObjectArrayList<OrderableSolution> results = new ObjectArrayList<OrderableSolution>(0);
        // Presizes the backing array to the cap plus 10. Ints.checkedCast throws
        // IllegalArgumentException when that size exceeds the int range.
        results.buffer = new OrderableSolution[hasLimit() ? Ints.checkedCast(maxSize + 10) : 10];

        while (getArg().hasNext()) {
            final Solution aSoln = getArg().next();

            final OrderableSolution aOrdSoln = xform.apply(aSoln);

            // Rows with a multiplicity of zero or less are not kept.
            if (aSoln.getMultiplicity() > 0) {
                if (results.isEmpty()) {
                    results.add(aOrdSoln.copy());
                    continue;
                }

                // A non-negative slot is used as a position whose entry the comparator ranks
                // equal. A negative slot encodes an insertion point, which normalizeAfter converts
                // into an index.
                final int slot = ArrayUtil.deferredEqualityBinarySearch(results.buffer, aOrdSoln, 0, results.size(), aComparator);

                if (slot >= 0) {
                    if (slot <= maxSize) {
                        final OrderableSolution aResult = results.get(slot);
                        // Rows that tie under the comparator but differ as solutions are inserted
                        // as separate rows. Only fully equal rows are merged.
                        if (aResult.solution().equals(aSoln)) {
                            aResult.incrementMultiplicity(aSoln.getMultiplicity());
                        } else {
                            results.insert(slot, aOrdSoln.copy());
                        }
                    }
                } else {
                    final int pos = ArrayUtil.normalizeAfter(slot);
                    if (pos < maxSize) {
                        results.insert(pos, aOrdSoln.copy());
                    }
                }

                // Keeps the size at most maxSize, so with a cap of 15 a 16th entry is dropped from
                // the end.
                if (results.size() > maxSize) {
                    // Slice!
                    results.removeRange((int) maxSize, results.size());
                }
            }
        }

        // Guava's transform unwraps each OrderableSolution lazily, as it is read.
        mResults = Iterations.toIteration(Iterators.transform(CarrotUtil.iterator(results.iterator()), new Function<OrderableSolution, Solution>() {
            @Override
            public Solution apply(final OrderableSolution theOrderableSolution) {
                return theOrderableSolution.solution();
            }
        }));
    }
}
