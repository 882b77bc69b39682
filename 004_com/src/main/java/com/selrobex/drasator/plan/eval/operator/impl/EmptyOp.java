/*
 * Operator with no solutions and no variables: computeNext and computeSkipTo both end the data at
 * once, whatever the target, and a reset has nothing to restore.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.EmptyOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Set;

/**
 * <p>An {@link Operator operator} which always returns no solutions.</p>
 */
public final class EmptyOp extends AbstractOperator implements EmptyOperator {
	
	public EmptyOp(ExecutionContext theExecutionContext) {
		super(theExecutionContext, SortType.UNSORTED);
	}
	
	/**
	 * The no-argument form passes a null execution context to the superclass; nothing in this
	 * class reads the context.
	 */
	public EmptyOp() {
		this(null);
	}
	
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	public String toString() {
		return "Empty";
	}
	
	@Override
	protected Solution computeNext()
			throws OperatorException {
		return endOfData();
	}
	
	@Override
	protected Solution computeSkipTo(Solution theTarget)
			throws OperatorException {
		return endOfData();
	}
	
	@Override
	protected void performReset() {
		// nop
	}
	
	@Override
	public Set<Integer> getVars() {
		return Collections.emptySet();
	}

}
