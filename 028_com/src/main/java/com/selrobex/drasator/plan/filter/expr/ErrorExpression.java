/*
 * An argument-less expression whose evaluation ignores the solution and yields the error value.
 * Instances hold no state, so copy returns the same object and argument updates are ignored. All
 * instances are equal and share one hash code.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Collections;
import java.util.List;

/**
 * An expression that always evaluates to an error
 */
public class ErrorExpression implements Expression {
	@Override
	public Expression copy() {
		return this;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(ValueSolution theValueSolution) {
		return ValueOrError.Error;
	}

	@Override
	public void replaceArg(Expression theOldChild, Expression theNewChild) {

	}

	@Override
	public void setArgs(List<Expression> theArgs) {

	}

	@Override
	public List<Expression> getArgs() {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return "Error";
	}

	@Override
	public int hashCode() {
		return ErrorExpression.class.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so an instance of any subclass also compares equal.
		return obj instanceof ErrorExpression;
	}
}
