/*
 * Squares a numeric argument, registered under the Leviathan sq name, with sq as both its text
 * form and its operator text.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Sq
 */
public final class Sq extends AbstractFunction
    implements MathFunction {

    public Sq() {
        super(1, LeviathanFunctions.ontology().sq.stringValue());
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        try {
            Literal aVal = assertNumericLiteral(theArgs[0]);
            // Math.pow with exponent 2 works in double, so -3 gives 9.0 and an integer input
            // yields a double literal. Very large inputs overflow to Infinity.
            return DrasatorValueFactory.instance().createLiteral(Math.pow(aVal.doubleValue(), 2));
        }
        catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        }
        catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String toString() {
        return "sq";
    }

    @Override
    public String getOpString() {
        return toString();
    }
}
