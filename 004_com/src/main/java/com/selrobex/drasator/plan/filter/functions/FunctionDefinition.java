/*
 * Names a callable function and builds an expression for given argument expressions.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;

public interface FunctionDefinition {
    String getName();
    List<String> getNames();
    Expression getExpression(final List<Expression> theArgs);
}
