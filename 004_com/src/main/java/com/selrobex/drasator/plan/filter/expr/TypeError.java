/*
 * Represents an expression whose evaluation always fails: evaluate throws an
 * ExpressionEvaluationException carrying the message given at construction, whatever the input. It
 * has no arguments, so getArgs returns an empty list, setArgs and replaceArg ignore their input,
 * accept visits nothing, and copy yields a new instance with the same message.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Collections;
import java.util.List;

import org.openrdf.model.Value;

public final class TypeError implements Expression {

    private final String mErrMessage;

    public TypeError(String theMessage) {
        mErrMessage = theMessage;
    }

    @Override
    public Expression copy() {
        return new TypeError(mErrMessage);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {

    }

    @Override
    public Value evaluate(ValueSolution theValueSolution) throws ExpressionEvaluationException {
       throw new ExpressionEvaluationException(mErrMessage);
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
}
