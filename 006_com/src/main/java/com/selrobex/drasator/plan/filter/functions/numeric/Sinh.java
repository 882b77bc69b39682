/*
 * Computes the hyperbolic sine of a numeric argument as a double literal, with sinh as its
 * operator text.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * SINH
 * 
 */
public final class Sinh extends AbstractFunction
    implements MathFunction {

    /**
     * Takes exactly one argument and is registered only under the Drasator functions IRI.
     */
    public Sinh() {
        super(1, DrasatorFunctions.ontology().sinh.stringValue());
    }

    /**
     * The numeric check is inside the try, so a NumberFormatException raised while reading the
     * argument becomes a FunctionEvaluationException.
     */
    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        try {
            Literal aArg = assertNumericLiteral(theArgs[0]);
            // Math.sinh of 0 is 0.0. The value grows exponentially, so arguments past about 710
            // overflow to Infinity rather than throwing.
            return DrasatorValueFactory.instance().createLiteral(Math.sinh(aArg.doubleValue()));
        }
        catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        }
        catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String getOpString() {
        return "sinh";
    }
}
