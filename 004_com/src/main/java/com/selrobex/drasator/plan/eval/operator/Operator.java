/*
 * Defines a node of an evaluation tree: a solution iterator that can also be reset, skipped,
 * peeked, closed and cancelled with a reason. It reports its variables and execution context, and
 * it accepts an OperatorVisitor. Cancellation state is read through the CancelHook methods.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.google.common.collect.PeekingIterator;

import java.util.Set;

/**
 * <p>
 * Evaluation tree operators.
 * </p>
 */
public interface Operator extends SolutionIterator<Solution>,
                                  ResettableIterator<Solution>, SkippingIterator<Solution>,
                                  CloseableIterator<Solution>, PeekingIterator<Solution>, CancelHook {
	Set<Integer> getVars();
	ExecutionContext getExecutionContext();

	void accept(OperatorVisitor theVisitor);

	/**
	 * These redeclare the inherited iterator methods with OperatorException in their throws
	 * clauses.
	 */
	void close() throws OperatorException;

	void reset() throws OperatorException;

	boolean hasNext() throws OperatorException;

	Solution next() throws OperatorException;

	Solution peek() throws OperatorException;

	void cancel(String theReason);
}
