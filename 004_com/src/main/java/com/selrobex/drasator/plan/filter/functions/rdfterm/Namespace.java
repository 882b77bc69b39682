/*
 * Turns an IRI into a plain literal holding its namespace part, as the IRI type itself splits it.
 * Any other input, a missing value included, evaluates to an error rather than to a value.
 * accept() and copy() let the planner walk and duplicate the node.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Implementation of Drasator <code>namespace</code> function.
 * </p>
 *
 */
public final class Namespace extends AbstractFunction implements RDFTermFunction {

    public Namespace() {
        // Registered under two names, the Drasator namespace name and a second function IRI, so
        // queries written with either resolve here.
        super(1,
              DrasatorFunctions.namespace.toString(),
              "http://jena.hpl.hp.com/ARQ/function#namespace");
    }

    public Namespace(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Namespace(Namespace theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        if (aValue == null) {
            return ValueOrError.Error;
        }
        else if (aValue instanceof IRI) {
            IRI aIRI = (IRI) aValue;
            // The result is a plain literal of the namespace text, not an IRI, so it compares as a
            // string.
            return ValueOrError.General.of(Values.literal(aIRI.namespace()));
        }
        else {
            return ValueOrError.Error;
        }
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Namespace copy() {
        return new Namespace(this);
    }
}
