/*
 * Answers with a boolean whether its single argument passes Values.isValid, turning a missing
 * value into false rather than an error; the visitor hook and copy() let the planner walk and
 * duplicate the node.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>The Drasator isValid function</p>
 */
public final class IsValid extends AbstractFunction implements RDFTermFunction {

    public IsValid() {
        // Takes exactly one argument, under the Drasator isValid name only.
        super(1, DrasatorFunctions.isValid.toString());
    }

    /**
     * Builds the node with its argument already set, for callers that construct expressions
     * directly.
     */
    public IsValid(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsValid(IsValid theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // The null check comes first, so Values.isValid is only called on a present value.
        return ValueOrError.Boolean.of(aValue != null && Values.isValid(aValue));
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IsValid copy() {
        return new IsValid(this);
    }
}
