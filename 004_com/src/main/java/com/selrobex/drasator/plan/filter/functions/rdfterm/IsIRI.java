/*
 * Tests whether its single argument is an IRI, answering with a boolean and never with an error;
 * the visitor hook and copy() let the planner walk and duplicate the node.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

/**
 * <p>Implementation of the SPARQL 1.1 <a href="https://www.w3.org/TR/sparql11-query/#operatorMapping">isIRI</a>
 * function.
 * </p>
 */
public final class IsIRI extends AbstractFunction implements RDFTermFunction {

    public IsIRI() {
        // Takes exactly one argument and answers to both IsIRI and IsURI, so either name resolves
        // to this class.
        super(1, "IsIRI", "IsURI");
    }

    public IsIRI(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private IsIRI(IsIRI theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // Null, blank nodes and literals all give false.
        return ValueOrError.Boolean.of(aValue != null && aValue instanceof IRI);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IsIRI copy() {
        return new IsIRI(this);
    }
}
