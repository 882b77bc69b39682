package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.net.URI;
import java.net.URISyntaxException;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class EncodeForURI extends AbstractFunction implements StringFunction {

    public EncodeForURI() {
        super(1,
              XPathFunctions.ontology().encode_for_uri.stringValue()
        );
    }

    @Override
    public String toString() {
        return "ENCODE_FOR_URI";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        // The three-argument URI constructor quotes characters that are illegal in a
        // scheme-specific part, and toASCIIString percent-encodes non-ASCII characters as UTF-8.
        // For example, "a b" becomes "a%20b". Characters such as '/' and '?' stay as they are.
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        try {
            // The result is always a plain literal, whatever tag the input had.
            return Values.literal(new URI(null, aLiteral.getLabel(), null).toASCIIString());
        }
        catch (URISyntaxException e) {
            throw new FunctionEvaluationException(e);
        }
    }
}
