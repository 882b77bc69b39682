package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Implementation of SPARQL 1.1 <a href="https://www.w3.org/TR/sparql11-query/#func-iri">IRI</a>
 * function.
 * </p>
 */
public final class IRIFunction extends AbstractFunction implements RDFTermFunction {

    public IRIFunction() {
        // Two arguments, the base first and the value second, under both the IRI and URI names.
        super(2, "IRI", "URI");
    }

    public IRIFunction(Expression theFirstArg, Expression theSecondArg) {
        this();
        setArgs(Lists.newArrayList(theFirstArg, theSecondArg));
    }

    private IRIFunction(IRIFunction theExpr) {
        super(theExpr);
    }

    /**
     * First argument is a "base", and the second is the iri.
     */
    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aBase = theArgs[0];
        Value aValue = theArgs[1];
        // An IRI value is returned unchanged and the base is ignored.
        if (aValue instanceof IRI) {
            return ValueOrError.General.of(aValue);
        }
        else if (aValue instanceof BNode) {
            return ValueOrError.Error;
        }
        else {
            // Anything that is neither an IRI nor a blank node is treated as a literal.
            Literal aLiteral = (Literal) aValue;
            IRI aResult;
            try {
                // An absolute label is kept as it is; a relative one is resolved against the base.
                // A label that is no URI at all is appended to the base below.
                final java.net.URI aUri = java.net.URI.create(aLiteral.label());
                aResult = aUri.isAbsolute()
                          ? Values.iri(aLiteral.label())
                          : Values.iri(java.net.URI.create(aBase.toString()).resolve(aUri).toString());
            }
            catch (IllegalArgumentException e) {
                try {
                    // The base's string form is followed directly by the label, with no separator
                    // inserted.
                    aResult = Values.iri(aBase.toString() + aLiteral.label());
                }
                catch (IllegalArgumentException e1) {
                    // The concatenation was rejected too, so no IRI can be formed.
                    return ValueOrError.Error;
                }
            }
            return ValueOrError.General.of(aResult);
        }
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public IRIFunction copy() {
        return new IRIFunction(this);
    }
}
