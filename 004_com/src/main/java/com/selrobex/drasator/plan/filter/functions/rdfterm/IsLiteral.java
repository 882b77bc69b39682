/*
 * Tests whether its single argument is a literal, answering with a boolean and never with an
 * error; accept() hands the node to a visitor and copy() duplicates it through the private copy
 * constructor.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * <p>Implementation of the SPARQL 1.1 <a href="https://www.w3.org/TR/sparql11-query/#operatorMapping">isLiteral</a>
 * function.
 * </p>
 */
public final class IsLiteral extends AbstractFunction implements RDFTermFunction {

    public IsLiteral() {
        // Takes exactly one argument under the single name IsLiteral.
        super(1, "IsLiteral");
    }

    public IsLiteral(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsLiteral(IsLiteral theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // Any literal counts, whatever its datatype or language tag; null, IRIs and blank nodes
        // give false.
        return ValueOrError.Boolean.of(aValue != null && aValue instanceof Literal);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IsLiteral copy() {
        return new IsLiteral(this);
    }
}
