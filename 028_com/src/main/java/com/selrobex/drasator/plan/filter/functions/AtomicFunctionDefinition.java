/*
 * Wraps one prototype Function and, on each request, returns a fresh copy with the caller's
 * arguments set; names come straight from the prototype.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.function.Supplier;

public final class AtomicFunctionDefinition implements FunctionDefinition {

	private final Function mFunction;

	AtomicFunctionDefinition(Function theFunction) {
		mFunction = theFunction;
	}

	@Override
	public Expression getExpression(List<Expression> theArgs, Supplier<Variable> theVarSupplier) {
		// Copying first keeps the shared prototype's arguments untouched; the variable supplier is
		// not used here.
		Expression aFunc = mFunction.copy();
		aFunc.setArgs(theArgs);
		return aFunc;
	}

	@Override
	public String getName() {
		return mFunction.getName();
	}

	public Function getFunction(){
	    return mFunction;
    }

	@Override
	public List<String> getNames() {
		return mFunction.getNames();
	}
}
