/*
 * A one-argument function that can never be evaluated: internalEvaluate always throws. Its only
 * real use is getTemplateString, which checks that the single argument is a Constant holding a
 * Literal and returns that literal's label.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.base.Preconditions;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

public final class TemplateFunction extends AbstractFunction implements StringFunction {
    /**
     * Passes an arity of 1 and a single identifier to AbstractFunction.
     */
    public TemplateFunction() {
        super(1, "tag:drasator:api:template");
    }

    /**
     * Used only by copy() to duplicate this expression through the superclass copy constructor.
     */
    private TemplateFunction(final TemplateFunction theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        // Any evaluation path reaching this function fails with UnsupportedOperationException
        // rather than returning ValueOrError.Error.
        throw new UnsupportedOperationException("TEMPLATE() function only allowed in virtual graph mappings");
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public TemplateFunction copy() {
        return new TemplateFunction(this);
    }

    public String getTemplateString() {
        // The checks run in order: argument count, then Constant, then Literal. Each failure
        // throws IllegalArgumentException with its own message.
        Preconditions.checkArgument(mArgs.size() == 1, "template() contains wrong number of arguments");
        final Expression expr = mArgs.get(0);
        Preconditions.checkArgument(expr instanceof Constant, "template() argument must be a string literal");
        final Value val = ((Constant)expr).getValue().value();
        Preconditions.checkArgument(val instanceof Literal, "template() argument must be a string literal");
        // Returns the literal's label as it stands, without looking at its datatype or language
        // tag.
        return ((Literal)val).label();
    }
}
