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
     * Arity one, named "template". It only marks its argument as a template.
     */
    public TemplateFunction() {
        super(1, "template");
    }

    private TemplateFunction(TemplateFunction theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // It can never be evaluated in a query, and any attempt fails at run time.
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
}
