package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;

import java.util.Collections;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;

/**
 * The IS_URI FILTER function
 */
public final class IsURI extends AbstractFunction implements RDFTermFunction {

    /**
     * Creates a new IsURI instance.  The resulting expression will need to have it's arguments
     * set via {@link #setArgs(java.util.List)} to be valid for evaluation.
     */
    public IsURI() {
        // The function takes exactly one argument.
        super(1, "IsURI");
    }

    /**
     * Creates a new IsURI instance with the given argument.
     */
    public IsURI(Expression theArg) {
        this();
        setArgs(Collections.singletonList(theArg));
    }

    /**
     * This copy constructor backs copy() and carries over the arguments of the given instance.
     */
    private IsURI(IsURI theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {      
        Value aValue = theArgs[0];
        // Only IRIs yield true. Blank nodes, literals and an unbound (null) argument yield false
        // without error.
        return ValueOrError.Boolean.of(aValue != null && aValue instanceof IRI);
    }

    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public IsURI copy() {
        return new IsURI(this);
    }
}
