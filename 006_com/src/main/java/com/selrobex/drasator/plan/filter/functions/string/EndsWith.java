/*
 * Tests whether the first string literal's label ends with the second's, for the XPath ends-with
 * and SWRLB endsWith identifiers, and returns TRUE or FALSE. Both arguments go through
 * assertStringLiteral and must then pass EvalUtil.isCompatible; otherwise
 * FunctionEvaluationException is thrown, with toString putting STRENDS in the message.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class EndsWith extends AbstractFunction implements StringFunction {

    public EndsWith() {
        super(2,
              XPathFunctions.ontology().ends_with.stringValue(),
              SWRLB.ontology().term("endsWith").stringValue()
        );
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aInput = assertStringLiteral(theArgs[0]);
        Literal aCheck = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aInput, aCheck)) {
            throw new FunctionEvaluationException("Arguments to " + this + " are not compatible string literals");
        }

        // Case-sensitive suffix test on the labels only, and an empty second label always matches.
        // Example: "foobar" and "bar" gives TRUE, while "foobar" and "Bar" gives FALSE.
        return aInput.getLabel().endsWith(aCheck.getLabel()) ? Values.TRUE : Values.FALSE;
    }

    @Override
    public String toString() {
      return "STRENDS";
    }
}
