/*
 * Turns an IRI into a plain literal holding its local name, as the IRI type itself splits it.
 * Every other input, a missing value included, evaluates to an error rather than to a value.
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
 * <p>Implementation of Drasator <code>localname</code> function.
 * </p>
 */
public final class LocalName extends AbstractFunction implements RDFTermFunction {

    public LocalName() {
        // Registered under two names, the Drasator localname name and a second function IRI, so
        // queries written with either resolve to this class.
        super(1,
              DrasatorFunctions.localname.toString(),
              "http://jena.hpl.hp.com/ARQ/function#localname");
    }

    public LocalName(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private LocalName(LocalName theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // A missing argument and any blank node or literal all end in an error; only an IRI yields
        // a value.
        if (aValue == null) {
            return ValueOrError.Error;
        }
        else if (aValue instanceof IRI) {
            IRI aIRI = (IRI) aValue;
            return ValueOrError.General.of(Values.literal(aIRI.localName()));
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
    public LocalName copy() {
        return new LocalName(this);
    }
}
