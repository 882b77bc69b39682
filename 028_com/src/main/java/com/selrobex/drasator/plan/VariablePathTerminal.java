/*
 * Path end point that stands for a variable id: visitors receive it via accept, and toString
 * renders it the way the expression layer renders that variable.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expressions;

public class VariablePathTerminal implements PathTerminal {

	final int mVar;

	public VariablePathTerminal(int theVar) {
		mVar = theVar;
	}

	@Override
	public int getVariable() {
		return mVar;
	}

	@Override
	public <T> T accept(PathTerminalVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return Expressions.variable(mVar).toString();
	}
}
