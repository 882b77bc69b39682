/*
 * Leaf expression that yields ValueOrError.Error for any solution. It holds no state, so copy
 * returns the same instance, any two instances are equal, and the class-based hash agrees with
 * that equality. It has no children, so the argument setters do nothing and getArgs is empty.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Collections;
import java.util.List;

/**
 * <p>An expression that always evaluates to an error.</p>
 */
public final class ErrorExpression implements Expression {
    @Override
    public Expression copy() {
        return this;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        // The solution is never read, so a null solution gives the same result.
        return ValueOrError.Error;
    }

    @Override
    public void replaceArg(final Expression theOldChild, final Expression theNewChild) {}

    @Override
    public void setArgs(final List<Expression> theArgs) {}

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
    public boolean equals(final Object obj) {
        return obj instanceof ErrorExpression;
    }
}
