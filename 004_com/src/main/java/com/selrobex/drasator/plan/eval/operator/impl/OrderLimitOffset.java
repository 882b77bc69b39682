/*
 * Sorts the argument's solutions by the ORDER BY keys while retaining only the first
 * limit-plus-offset of them in a bounded sorted array, then streams that array. The whole argument
 * is consumed on the first computeNext. Each incoming solution is placed by binary search: it is
 * merged into an identical entry by adding its multiplicity, inserted, or dropped when it falls
 * beyond the bound. The sorted list survives performReset, so later passes replay it without
 * reading the argument again.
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

/**
 * An ordering operation for in memory results.
 */
final class OrderLimitOffset extends AbstractUnaryOperator implements SliceOperator, OrderByOperator, SolutionModifier {

	/**
	 * The -1 value if there's no limit
	 */
	private final long mLimit;

	/**
	 * The offset
	 */
	private final long mOffset;

	/**
	 * The order by clause
	 */
	private final java.util.List<OrderBy> mOrderBy;

	/**
	 * The results
	 */
	private ObjectArrayList<OrderableSolution> mResultList;
	/**
	 * Iterator over mResultList for the current pass; it is null before the first computeNext and
	 * after each reset.
	 */
	private Iterator<Solution> mResults;

	OrderLimitOffset(final ExecutionContext theIndex, final Operator theArg, final List<OrderBy> theOrder, final long theOffset, final long theLimit) {
		// The sort type comes from OrderOp: unsorted for a null or empty order, otherwise
		// expression.
		super(theIndex, theArg, OrderOp.getSortType(theOrder));
		mLimit = theLimit;
		mOffset = theOffset;
		mOrderBy = theOrder;
	}

	@Override
	public void close() throws OperatorException {
		super.close();
	}

	@Override
	public boolean hasLimit() {
		return mLimit != -1L;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		// Visited as an order-by operator, not as a slice.
		theVisitor.visit((OrderByOperator) this);
	}

    @Override
    public String toString() {

        StringBuilder aBy = new StringBuilder();
        for (OrderBy aOrderBy : mOrderBy) {
            if (aBy.length() > 0) {
                aBy.append(", ");
            }
            // Ascending keys print as ASC(expr); other keys print as the bare expression.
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
		if (mResults == null) {
			if (mResultList == null) {
				mResultList = sortedResults();
			}
			// Unwraps each ordered entry back to its solution.
			mResults = Iterators.transform(CarrotUtil.iterator(mResultList.iterator()), theOrdSoln -> theOrdSoln.solution());
		}

		if (!mResults.hasNext()) {
			return endOfData();
		}

		return mResults.next();
	}

	private ObjectArrayList<OrderableSolution> sortedResults() throws OperatorException {
		final Function<Solution, OrderableSolution> xform = OrderableSolution.transform(getMappings(), mOrderBy);
		final long maxSize = mLimit + mOffset;
		final Comparator<OrderableSolution> aComparator = new OrderableSolutionComparator(mOrderBy);
		final ObjectArrayList<OrderableSolution> results = new ObjectArrayList<>(0);
		// Preallocates the backing array because the binary search reads results.buffer directly;
		// checkedCast throws if the bound exceeds the int range.
		results.buffer = new OrderableSolution[Ints.checkedCast(maxSize + 10)];

		while (getArg().hasNext()) {
			final Solution aSoln = getArg().next();
			final OrderableSolution aOrdSoln = xform.apply(aSoln);
			if (results.isEmpty()) {
				// Stores a copy, so the list never holds the object returned by xform.
				results.add(aOrdSoln.copy());
			} else {
				// Searches only the filled prefix, from 0 to size.
				int slot = ArrayUtil.deferredEqualityBinarySearch((OrderableSolution[]) results.buffer, aOrdSoln, 0, results.size(), aComparator);
				// A non-negative slot means an entry that compares equal: an identical solution
				// adds to that entry's multiplicity, and a different one is inserted beside it.
				if (slot >= 0) {
					if (slot <= maxSize) {
						OrderableSolution aResult = results.get(slot);
						if (aResult.solution().equals(aSoln)) {
							aResult.incrementMultiplicity(aSoln.getMultiplicity());
						} else {
							results.insert(slot, aOrdSoln.copy());
						}
					}
				} else {
					// A negative slot is converted to its insertion point; positions at or past
					// the bound can never be output, so they are skipped.
					final int pos = ArrayUtil.normalizeAfter(slot);
					if (pos < maxSize) {
						results.insert(pos, aOrdSoln.copy());
					}
				}
				// Trims back to the bound. Example: with bound 3 and list [a,b,c], a new x sorting
				// between a and b goes to index 1, giving [a,x,b,c], which is trimmed to [a,x,b].
				if (results.size() > maxSize) {
					results.removeRange((int) maxSize, results.size());
				}
			}
		}

		return results;
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// mResultList is kept, so the next pass rebuilds only the iterator.
		mResults = null;
	}
}
