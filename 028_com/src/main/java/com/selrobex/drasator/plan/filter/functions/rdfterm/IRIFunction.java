/*
 * Implements IRI and URI with two arguments, a base and a value. An IRI passes through unchanged
 * and a blank node is an error. A literal's label is parsed as an IRI, and if that fails it is
 * appended to the base's string form and parsed again.
 */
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

public final class IRIFunction extends AbstractFunction implements RDFTermFunction {

    public IRIFunction() {
        // Exactly two arguments, base first; both names map here.
        super(2, "IRI", "URI");
    }

    public IRIFunction(Expression theFirstArg, Expression theSecondArg) {
        this();
        setArgs(Lists.newArrayList(theFirstArg, theSecondArg));
    }

    private IRIFunction(IRIFunction theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aBase = theArgs[0];
        Value aValue = theArgs[1];

        if (aValue instanceof IRI) {
            return ValueOrError.General.of(aValue);
        }
        else if (aValue instanceof BNode) {
            return ValueOrError.Error;
        }
        else {
            // Any value that is neither an IRI nor a blank node is treated as a literal.
            final Literal aLiteral = (Literal) aValue;

            IRI aResult;
            try {
                aResult = Values.iri(aLiteral.label());
            }
            catch (IllegalArgumentException e) {
                // The fallback joins the base's toString output and the label with no separator,
                // so the base must already end in whatever delimiter the result needs.
                try {
                    aResult = Values.iri(aBase.toString() + aLiteral.label());
                }
                catch (IllegalArgumentException e1) {
                    // If the joined string is also rejected, the result is an error.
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
