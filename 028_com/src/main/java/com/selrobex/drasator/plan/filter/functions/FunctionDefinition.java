/*
 * A callable function known by a main name and aliases, able to build an expression from argument
 * expressions and a fresh-variable supplier.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.function.Supplier;

public interface FunctionDefinition {

	String getName();

	List<String> getNames();

	Expression getExpression(List<Expression> theArgs, Supplier<Variable> theVarSupplier);

}
