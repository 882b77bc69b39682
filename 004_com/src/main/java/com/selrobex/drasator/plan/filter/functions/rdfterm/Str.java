/*
 * Converts any present RDF term to a plain literal of its lexical form via Value.lex, and reports
 * an error for a missing argument. The constructors build an empty node, one from an argument
 * list, or one from a single expression; replaceArg and copy keep the one-argument shape.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;

/**
 * <p>Implementation of the SPARQL 1.1 <a href="https://www.w3.org/TR/sparql11-query/#func-str">str</a> function
 * </p>
 */
public final class Str extends AbstractFunction implements RDFTermFunction {
    
    public Str() {
        super(1, "Str");
    }


    public Str(List<Expression> theArgs) {
        super(theArgs, 1, "Str");
    }

    public Str(Expression theArg) {
        this();
        setArgs(Collections.singletonList(theArg));
    }

    private Str(Str theFunction) {
        super(theFunction);
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        Value aValue = theArgs[0];
        // Unlike the is* tests, a null here is an error, since there is no term to turn into a
        // string.
        if (aValue != null) {
            return ValueOrError.General.of(Values.literal(Value.lex(aValue)));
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
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        // With one argument there is nothing else to keep, so the old child is not looked up; the
        // new child becomes the whole argument list.
        setArgs(Collections.singletonList(theNewChild));
    }

    @Override
    public Str copy() {
        return new Str(this);
    }
}
