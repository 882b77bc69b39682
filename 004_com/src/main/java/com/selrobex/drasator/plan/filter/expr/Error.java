/*
 * An expression with no arguments that fails every time it is evaluated; all instances behave
 * alike and compare as equal.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Collections;
import java.util.List;

import org.openrdf.model.Value;

/**
 * An error expression
 */
public final class Error
        implements Expression {


    @Override
    public Expression copy() {
        // It holds no state, so the same instance serves as its copy.
        return this;
    }


    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }


    @Override
    public Value evaluate(ValueSolution theValueSolution) throws ExpressionEvaluationException {
        // This is a plain evaluation error, not an unbound-variable one.
        throw new ExpressionEvaluationException("Error");
    }

    /**
     * There are no child expressions, so replacing or setting arguments has no effect.
     */
    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {

    }

    @Override
    public void setArgs(List<Expression> theNewChildren) {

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
        // Hash and equality depend only on the class, so any two instances are equal and share one
        // hash code.
        return Error.class.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Error;
    }
}
