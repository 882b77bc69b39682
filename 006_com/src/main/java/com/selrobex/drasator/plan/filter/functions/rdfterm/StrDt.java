/*
 * Builds a typed literal from a simple literal's label and a datatype URI. For example, "123" with
 * xsd:integer gives "123"^^xsd:integer.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>The STRDT function</p>
 */
public final class StrDt extends AbstractFunction implements StringFunction {
    public StrDt() {
        // Exactly two arguments: the lexical form, then the datatype.
        super(2, new String[]{"STRDT"});
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // The label is not checked against the datatype, so the tests accept "iiii" with a custom
        // roman numeral type.
        final Literal aBase = assertSimpleLiteral(theArgs[0]);
        final URI aType = assertURI(theArgs[1]);
        return Values.literal(aBase.getLabel(), aType);
    }
}
