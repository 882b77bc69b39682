/*
 * Tests whether the first string literal's label starts with the second's, for the XPath
 * starts-with and SWRLB startsWith identifiers. Both arguments must be string literals that
 * EvalUtil.isCompatible accepts; otherwise FunctionEvaluationException is thrown, with a message
 * naming STRSTARTS.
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

public final class StartsWith extends AbstractFunction implements StringFunction {

    public StartsWith() {
        super(2,
              XPathFunctions.ontology().starts_with.stringValue(),
              SWRLB.ontology().term("startsWith").stringValue()
        );
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aInput = assertStringLiteral(theArgs[0]);
        Literal aCheck = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aInput, aCheck)) {
            throw new FunctionEvaluationException("Arguments to " + this + " are not compatible string literals");
        }

        // Case-sensitive prefix test on the labels only, and an empty second label always matches.
        // Example: "foobar" and "foo" gives TRUE, while "foobar" and "Foo" gives FALSE.
        return aInput.getLabel().startsWith(aCheck.getLabel()) ? Values.TRUE : Values.FALSE;
    }

    @Override
    public String toString() {
      return "STRSTARTS";
    }
}
