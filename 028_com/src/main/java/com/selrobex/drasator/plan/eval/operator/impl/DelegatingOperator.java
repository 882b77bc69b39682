/*
 * Wraps another Operator and forwards every Operator call to it unchanged, so iteration, reset,
 * cancellation, sort order and size estimates all come from the wrapped operator. Subclasses can
 * override single methods and let the rest keep forwarding.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Comparator;
import java.util.Set;

public class DelegatingOperator implements Operator {

	/**
	 * Set once in the constructor and exposed through delegate().
	 */
	private final Operator mDelegate;

	public DelegatingOperator(Operator theDelegate) {
		mDelegate = theDelegate;
	}

	public Operator delegate() {
		return mDelegate;
	}

	@Override
	public Set<Integer> getVars() {
		return mDelegate.getVars();
	}

	@Override
	public ExecutionContext getExecutionContext() {
		return mDelegate.getExecutionContext();
	}

	/**
	 * Visiting is handed to the delegate instead of being done on this wrapper, so the visitor
	 * reaches whatever the delegate's accept dispatches to, not this object.
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		mDelegate.accept(theVisitor);
	}

	@Override
	public void close() throws OperatorException {
		mDelegate.close();
	}

	@Override
	public void reset() throws OperatorException {
		mDelegate.reset();
	}

	@Override
	public boolean hasNext() throws OperatorException {
		return mDelegate.hasNext();
	}

	@Override
	public Solution next() throws OperatorException {
		return mDelegate.next();
	}

	@Override
	public Solution peek() throws OperatorException {
		return mDelegate.peek();
	}

	@Override
	public void cancel(String theReason) {
		mDelegate.cancel(theReason);
	}

	/**
	 * Results are passed back as the delegate returns them, without wrapping.
	 */
	@Override
	public Solution skipTo(Solution theElement) {
		return mDelegate.skipTo(theElement);
	}

	@Override
	public Comparator<Solution> comparator() {
		return mDelegate.comparator();
	}

	@Override
	public long estimatedSize() {
		return mDelegate.estimatedSize();
	}

	@Override
	public boolean isCanceled() {
		return mDelegate.isCanceled();
	}

	@Override
	public String getCancellationCause() {
		return mDelegate.getCancellationCause();
	}

	@Override
	public SortType getSortType() {
		return mDelegate.getSortType();
	}

	@Override
	public void remove() {
		mDelegate.remove();
	}
}
