/*
 * Marks its single argument as a string template. Evaluating it always throws, so callers read the
 * text through getTemplateString, which checks that the one argument is a constant literal.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;

/**
 * Dummy string function class that tags an argument as a string template. Only
 * allowed in virtual graph mappings.
 * 
 */
public final class TemplateFunction extends AbstractFunction implements StringFunction {
    /**
     * Passes arity 1 and the name template to the superclass; no constructor here takes arguments.
     */
    public TemplateFunction() {
        super(1, "template");
    }

    private TemplateFunction(TemplateFunction theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Every evaluation fails with UnsupportedOperationException, so evaluation aborts rather
        // than returning an error value.
        throw new UnsupportedOperationException("TEMPLATE() function only allowed in virtual graph mappings");
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public TemplateFunction copy() {
        return new TemplateFunction(this);
    }

    /**
     * The template text: the label of the single string literal argument. Anything else throws
     * IllegalArgumentException.
     */
    public String getTemplateString() {
        com.google.common.base.Preconditions.checkArgument(mArgs.size() == 1, "template() contains wrong number of arguments");
        final com.selrobex.drasator.plan.filter.Expression expr = mArgs.get(0);
        com.google.common.base.Preconditions.checkArgument(expr instanceof com.selrobex.drasator.plan.filter.expr.Constant, "template() argument must be a string literal");
        // Only the Literal type is checked, so a typed or language-tagged literal also passes and
        // its label is returned.
        final Value val = ((com.selrobex.drasator.plan.filter.expr.Constant) expr).getValue().value();
        com.google.common.base.Preconditions.checkArgument(val instanceof com.drasator.stark.Literal, "template() argument must be a string literal");
        return ((com.drasator.stark.Literal) val).label();
    }
}
