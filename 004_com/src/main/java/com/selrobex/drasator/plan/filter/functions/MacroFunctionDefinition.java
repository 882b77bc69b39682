package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A user-defined function that evaluates to the given expression with all
 * the parameter variables replaced with the actual arguments.
 *
 *
 */
public final class MacroFunctionDefinition implements FunctionDefinition {

	private final List<String> mNames;
	private final List<Variable> mParameters;
	private final Expression mExpression;

	public MacroFunctionDefinition(String theName, List<Variable> theParameters, Expression theExpression) {
		// A single name, so getName and getNames always agree.
		mNames = ImmutableList.of(theName);
		mParameters = theParameters;
		mExpression = theExpression;
	}


	/**
	 * Given a list of arguments, return an expression with the arguments substituted for the
	 * parameter variables in the definition of this function.
	 */
	@Override
	public Expression getExpression(List<Expression> theArgs, java.util.function.Supplier<Variable> theVarSupplier) {
		int aArity = mParameters.size();
		// Arity must match exactly. Two parameters with three arguments throws.
		if (aArity != theArgs.size()) {
			throw new IllegalArgumentException(
				aArity + " arguments expected, " + theArgs.size() + " found. Unable to evaluate " + mNames.get(0)
			);
		}
		Map<Integer, Expression> aMap = Maps.newHashMapWithExpectedSize(theArgs.size());
		for (int i = 0; i < mParameters.size(); i++) {
			Variable aVar = mParameters.get(i);
			Expression aExpr = theArgs.get(i);
			// Keyed by variable name. If a parameter variable appears twice, the later argument
			// wins.
			aMap.put(aVar.getName(), aExpr);
		}
		// Every occurrence of a parameter in the body is replaced by its argument.
		return Expressions.replaceVars(mExpression, aMap);
	}

	@Override
	public String getName() {
		return mNames.get(0);
	}

	@Override
	public List<String> getNames() {
		return mNames;
	}
}
