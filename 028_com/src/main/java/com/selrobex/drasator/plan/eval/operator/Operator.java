/*
 * Declares the evaluation operator: it is itself a resettable, skipping, peeking, closeable
 * iterator over solutions and a CancelHook. It exposes the variables it covers and its execution
 * context, and hands itself to an OperatorVisitor through accept. Iteration, reset and close are
 * redeclared so they can throw OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.google.common.collect.PeekingIterator;

import java.util.Set;

public interface Operator
	extends SolutionIterator<Solution>,
	        ResettableIterator<Solution>,
	        SkippingIterator<Solution>,
	        CloseableIterator<Solution>,
	        PeekingIterator<Solution>,
			CancelHook {

    Set<Integer> getVars();

	ExecutionContext getExecutionContext();

	void accept(OperatorVisitor theVisitor);

    @Override
	void close() throws OperatorException;
    @Override
	void reset() throws OperatorException;
	@Override
	boolean hasNext() throws OperatorException;

	@Override
	Solution next() throws OperatorException;
	@Override
	Solution peek() throws OperatorException;
}
