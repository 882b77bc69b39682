/*
 * Supplies defaults that let a fixed value act as an expression, a query term and a long-value
 * provider. Evaluation ignores the solution and returns getValue. The node has no arguments, so
 * setArgs and replaceArg do nothing. Implementers provide getValue, getIndex and copy. isLiteral
 * and isResource both report false when the value is an error.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.List;

/**
 * An expression that always evaluates to a fixed value
 */
public interface Constant extends Expression, ProvidesLong, QueryTerm {
	@Override
	default int getName() { return -1; }

	@Override
	default boolean isVariable() {
		return false;
	}

	@Override
	default boolean isConstant() {
		return true;
	}

	default boolean isLiteral() {
		ValueOrError aValue = getValue();
		return !aValue.isError() && (aValue.value() instanceof Literal);
	}

	default boolean isResource() {
		ValueOrError aValue = getValue();
		return !aValue.isError() && (aValue.value() instanceof Resource);
	}

	@Override
	default ValueOrError evaluate(ValueSolution theSolution) {
		return getValue();
	}

	@Override
	default void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	default List<Expression> getArgs() {
		return Collections.emptyList();
	}

	@Override
	default void setArgs(List<Expression> theArgs) {

	}

	@Override
	default void replaceArg(Expression theOldChild, Expression theNewChild) {

	}

	@Override
	Constant copy();

	/**
	 * Writes the stored index and value into the cursor without consulting the solution. Bound's
	 * cursor check therefore treats a constant with a nonzero index or a value as bound.
	 */
	@Override
	default void readValue(Solution.VariableCursor theCursor, Solution theSolution) {
		ValueOrError value = getValue();
		theCursor.name = -1;
		theCursor.valueID = getIndex();
		theCursor.value = value.orElse(null);
	}
}
