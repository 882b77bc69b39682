/*
 * Case-insensitive contains test, registered only under the SWRLB containsIgnoreCase identifier.
 * Both arguments must be string literals that EvalUtil.isCompatible accepts, otherwise
 * FunctionEvaluationException is thrown.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public final class ContainsIgnoreCase extends AbstractFunction implements StringFunction {

    public ContainsIgnoreCase() {
        super(2,
              SWRLB.ontology().term("containsIgnoreCase").stringValue()
        );
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aLiteral = assertStringLiteral(theArgs[0]);
        Literal aOtherLiteral = assertStringLiteral(theArgs[1]);

        if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
            throw new FunctionEvaluationException("Arguments are not compatible strings");
        }

        // Both labels are lower-cased with the default locale before the substring test. Example:
        // "FooBar" and "OBA" become "foobar" and "oba", giving TRUE. An empty second label always
        // gives TRUE.
        return aLiteral.getLabel().toLowerCase().contains(aOtherLiteral.getLabel().toLowerCase()) ?  Values.TRUE : Values.FALSE;
    }
}
