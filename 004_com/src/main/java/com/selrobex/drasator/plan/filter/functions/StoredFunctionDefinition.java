/*
 * Defines a function by a body expression over parameter variables, together with the body's
 * source text. getExpression turns a call into an expression by mapping each parameter, in
 * position order, to the argument at the same index and substituting them into the body through
 * Expressions.replaceVars. The source text is what getDefinition and toString return.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * A function definition that's been stored in the database.
 */
public class StoredFunctionDefinition implements StoredFunction, FunctionDefinition {
    private final List<String> mNames;
    private final List<Variable> mParameters;
    private final List<String> mParameterNames;
    private final Expression mExpression;
    private final String mExpressionString;

    public StoredFunctionDefinition(final List<String> theNames,
                                    final List<Variable> theParameters,
                                    final List<String> theParameterNames,
                                    final Expression theExpression,
                                    final String theExpressionString) {
        mNames = ImmutableList.copyOf(theNames);
        mParameters = theParameters;
        mParameterNames = theParameterNames;
        // The body must be non-null; names are copied into an immutable list while the parameter
        // lists are kept as passed.
        mExpression = Preconditions.checkNotNull(theExpression);
        mExpressionString = theExpressionString;
    }

    public List<String> getParameters() {
        return mParameterNames;
    }

    @Override
    public String getDefinition() {
        return mExpressionString;
    }

    @Override
    public Expression getExpression(final List<Expression> theArgs) {
        final int aArity = mParameters.size();

        // E.g. two parameters and three arguments throw "2 arguments expected, 3 found. Unable to
        // evaluate f", with f the primary name.
        if ( aArity != theArgs.size()) {
            throw new IllegalArgumentException(aArity + " arguments expected, "
                                               + theArgs.size()
                                               + " found. Unable to evaluate "
                                               + mNames.get(0));
        }

        Map<Integer, QueryTerm> aMap = Maps.newHashMapWithExpectedSize(theArgs.size());
        for (int i = 0; i < mParameters.size(); i++) {
            Variable aVar = mParameters.get(i);
            Expression aExpr = theArgs.get(i);
            // Each argument is cast to QueryTerm, so an argument expression of another type fails
            // here with ClassCastException.
            aMap.put(aVar.getName(), (QueryTerm) aExpr);
        }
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
