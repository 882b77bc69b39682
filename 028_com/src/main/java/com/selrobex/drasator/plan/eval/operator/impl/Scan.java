/*
 * Holds a lazily created index iterator and a solution that subclasses fill from each index
 * element through set. hasNext and next create the iterator on first use, while reset and close
 * act only once it exists.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.Supplier;

/**
 * Iteration over scan (index iterator) results.
 */
abstract class Scan<T extends SupportsContext> {

	/**
	 * Shared output solution, overwritten by every set call.
	 */
	protected final Solution solution;

	protected final Supplier<SkippingIterator<T>> mIterSupplier;

	/**
	 * Null until the first hasNext or next.
	 */
	protected SkippingIterator<T> mIter;

	Scan(Supplier<SkippingIterator<T>> theIterSupplier, Solution theSoln) {
		mIterSupplier = theIterSupplier;
		solution = theSoln;
	}

	public boolean hasNext() throws OperatorException {
		if (mIter == null) {
			mIter = mIterSupplier.get();
		}
		return mIter.hasNext();
	}

	public void next() throws OperatorException {
		if (mIter == null) {
			mIter = mIterSupplier.get();
		}
		set(mIter.next());
	}

	public void reset() {
		if (mIter != null) {
			mIter.reset();
		}
	}

	protected abstract Solution skipTo(Solution theTarget) throws OperatorException;

	/**
	 * Fills and returns the shared solution for a non-null element, and returns null for a null
	 * one.
	 */
	protected Solution setNullableSolution(T theValue) {
		if (theValue != null) {
			set(theValue);
			return solution;
		}
		else {
			return null;
		}
	}

	protected abstract void set(T theValue);

	public void close() {
		if (mIter != null) {
			mIter.close();
		}
	}
}
