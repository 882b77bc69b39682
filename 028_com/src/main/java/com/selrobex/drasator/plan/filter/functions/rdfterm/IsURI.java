package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;

import java.util.Collections;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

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
    protected Value internalEvaluate(Value... theArgs) throws ExpressionEvaluationException {      
        Value aValue = theArgs[0];
        // Only IRIs yield true. Blank nodes, literals and an unbound (null) argument yield false
        // without error.
        return Values.literal(aValue != null && aValue instanceof URI);
    }

    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public IsURI copy() {
        return new IsURI(this);
    }
}
