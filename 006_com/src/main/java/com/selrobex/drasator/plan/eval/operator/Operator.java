package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.collect.SkippingIteration;

/**
 * An operator used by the plan execution.
 *
 */
public interface Operator extends SolutionIteration, SkippingIteration<Solution, OperatorException> {

	/**
	 * Accept the given visitor
	 * @param theVisitor the visitor to accept
	 */
	void accept(OperatorVisitor theVisitor);

	/**
	 * Declared with OperatorException here, so callers holding an Operator handle only that
	 * checked exception.
	 */
	@Override
	void close() throws OperatorException;

	@Override
	boolean hasNext() throws OperatorException;

	Solution next() throws OperatorException;

	/**
	 * Like next, this may throw OperatorException.
	 */
	Solution peek() throws OperatorException;

	/**
	 * Mark the operator as cancelled.
	 *
	 * @param theCause the cause of the cancellation
	 */
	void cancel(String theCause);

	/**
	 * Check if the operator has been cancelled.
	 * @return {@code true} if the operator has been cancelled.
	 */
	boolean isCanceled();
}
