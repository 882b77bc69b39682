/*
 * Counts the characters in the label of one string literal, for the XPath string-length and SWRLB
 * stringLength identifiers, and returns the count as a typed integer literal. The input's language
 * tag or datatype plays no part in the count. Example: "héllo"@en gives 5.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class StrLen extends AbstractFunction implements StringFunction {

    public StrLen() {

        super(1,
              XPathFunctions.ontology().string_length.stringValue(),
              SWRLB.ontology().term("stringLength").stringValue()
        );
    }

    @Override
    public String toString() {
      return "STRLEN";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        // Any literal is accepted here. EvalUtil.isStringLiteral then rejects the ones that are
        // not strings, with a message naming STRLEN, so non-literal values and non-string literals
        // both end in FunctionEvaluationException.
        Literal aLiteral = assertLiteral(theArgs[0]);

        if (!EvalUtil.isStringLiteral(aLiteral)) {
            throw new FunctionEvaluationException(this + " can only be performed on string literals");
        }

        // codePointCount() counts Unicode code points, so a character outside the Basic Multilingual Plane
        // counts as 1. The result is an xsd:integer.
        return DrasatorValueFactory.instance().createLiteral(aLiteral.getLabel().codePointCount(0, aLiteral.getLabel().length()), DrasatorValueFactory.XSD.INTEGER);
    }
}
