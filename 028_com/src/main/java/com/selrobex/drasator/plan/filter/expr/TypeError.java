/*
 * A leaf expression that always fails: evaluate throws ExpressionEvaluationException with the
 * stored message, so any enclosing expression sees an evaluation error. It has no children:
 * getArgs is empty, and the argument setters and accept do nothing.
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
 * <p>
 * An expression which throws an {@link com.selrobex.drasator.plan.filter.ExpressionEvaluationException} during evaluation.  This should be
 * used when the expression can not be properly evaluated.
 * </p>
 */
public class TypeError implements Expression {

    private final String mErrMessage;

    public TypeError(String theMessage) {
        this.mErrMessage = theMessage;
    }

    @Override
    public Expression copy() {
        // Only the message is state, so a copy is a new node with the same message.
        return new TypeError(mErrMessage);
    }

    /**
     * The visitor is never called, so a visitor walk skips this node.
     */
    @Override
    public void accept(ExpressionVisitor theVisitor) {

    }

    @Override
    public Value evaluate(ValueSolution theValueSolution) throws ExpressionEvaluationException {
        // Throws on every call, whatever solution is passed, including null.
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
        // Always empty, matching setArgs and replaceArg, which ignore their input.
        return Collections.emptyList();
    }
}
