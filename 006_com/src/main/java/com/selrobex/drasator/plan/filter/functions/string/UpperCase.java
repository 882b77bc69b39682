package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * The SPARQL UCASE function
 * <p/>
 * NOTE: Java's toUpperCase() method is locale dependent, so results may differ for some non-English characters
 * depending on the default locale.
 */
public final class UpperCase extends AbstractFunction implements StringFunction {
    /**
     * Create the ucase function
     */
    public UpperCase() {
        // Takes exactly one argument and answers to both the XPath and the SWRLB upper-case names.
        super(1, XPathFunctions.ontology().upper_case.stringValue(), SWRLB.ontology().term("upperCase").stringValue());
    }

    /**
     * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#toString()
     */
    @Override
    public String toString() {
        return "UCASE";
    }

    /**
     * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#internalEvaluate(org.openrdf.model.Value[])
     */
    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // Non-literals fail in assertLiteral. Literals that are not strings fail with the error
        // below.
        Literal aLiteral = assertLiteral(theArgs[0]);
        if (!EvalUtil.isStringLiteral(aLiteral)) {
            throw new FunctionEvaluationException(this + " can only be performed on string literals");
        }

        // Upper-casing can change the length, for example "ß" becomes "SS".
        String aResult = aLiteral.getLabel().toUpperCase();
        if (aLiteral.getLanguage() != null) {

            // make sure we add the language tag to the output
            return Values.literal(aResult, aLiteral.getLanguage());
        }
        else if (aLiteral.getDatatype() != null) {

            // typed string literals produce an xsd:string result
            return Values.literal(aResult, DrasatorValueFactory.XSD.STRING);
        }
        else {
            return Values.literal(aResult);
        }
    }
}
