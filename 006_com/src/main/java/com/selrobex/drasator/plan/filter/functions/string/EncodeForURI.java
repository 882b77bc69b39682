/*
 * Percent-encodes the label of one string literal for use inside a URI, for the XPath
 * encode-for-uri identifier. The result is always a plain literal, whatever language tag or
 * datatype the input had.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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
        // Every character other than letters, digits, '-', '_', '.' and '~' is percent-encoded
        // as UTF-8. For example, "a b" becomes "a%20b", and '/' and '?' become "%2F" and "%3F".
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        try {
            // URLEncoder uses form encoding, so the replace chain adjusts its output: '+' (an
            // encoded space) becomes %20, '*' is encoded as %2A, and %7E goes back to '~'. A
            // literal '+' in the input is already %2B before this step, so the first replace
            // touches only spaces.
            return Values.literal(URLEncoder.encode(aLiteral.getLabel(), "UTF-8")
                                            .replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
        }
        catch (UnsupportedEncodingException e) {
            // The checked exception has to be handled, and it is rethrown as an evaluation
            // failure. Java requires every platform to support UTF-8.
            throw new FunctionEvaluationException(e);
        }
    }
}
