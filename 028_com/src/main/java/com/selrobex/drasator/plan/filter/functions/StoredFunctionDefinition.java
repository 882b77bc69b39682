/*
 * Represents a function defined by an expression over parameter variables, and expands each call
 * by substitution. getExpression checks the argument count, maps each parameter to its argument,
 * gives every other variable in the body a fresh variable from the caller's supplier, and returns
 * the body with those replacements. The first name is the primary one, used by getName and in the
 * arity error message.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class StoredFunctionDefinition implements StoredFunction, FunctionDefinition {
	private final List<String> mNames;
	private final List<Variable> mParameters;
	private final List<String> mParameterNames;
	private final Expression mExpression;
	private final String mExpressionString;

	
	public StoredFunctionDefinition(final List<String> theNames, final List<Variable> theParameters, final List<String> theParameterNames, Expression theExpression, String theExpressionString) {
		// Names are copied into an immutable list. Parameters and parameter names are kept as the
		// references given.
		mNames = ImmutableList.copyOf(theNames);
		mParameters = theParameters;
		mParameterNames = theParameterNames;
		mExpression = Preconditions.checkNotNull(theExpression);
		mExpressionString = theExpressionString;
	}
	
	public List<String> getParameters() {
		return mParameterNames;
	}
	public String getDefinition() {
		return mExpressionString;
	}
	
	@Override
	public Expression getExpression(final List<Expression> theArgs, Supplier<Variable> theVarSupplier) {
		int aArity = mParameters.size();
		if (aArity != theArgs.size()) {
			throw new IllegalArgumentException(aArity + " arguments expected, " + theArgs.size() + " found. Unable to evaluate " + mNames.get(0));
		}
		final Map<Integer, Expression> aMap = Maps.newHashMapWithExpectedSize(theArgs.size());
		
		for (int i = 0; i < mParameters.size(); i++) {
			final Variable aVar = mParameters.get(i);
			final Expression aExpr = theArgs.get(i);
			// Each argument, a term or any expression (a nested call), replaces its parameter.
			aMap.put(aVar.getName(), aExpr);
		}
		
		// variables other than the parameters get fresh variables from the supplier
		final Set<Variable> aAllVars = Expressions.variables(mExpression);
		// Removing the parameters leaves only the body's internal variables. Renaming them on each
		// call keeps two expansions apart when the supplier returns distinct variables. For
		// example, a body ?x + ?t with parameter ?x gets ?t replaced by a new variable each time.
		aAllVars.removeAll(mParameters);
		aAllVars.forEach(v -> {Expression term = aMap.put(v.getName(), theVarSupplier.get());});
		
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

	@Override
	public String toString() {
		return mExpressionString;
	}
}
