/*
 * Computes the inverse cotangent of one numeric literal as atan(1/x), in radians, under a single
 * Leviathan URI; toString and getOpString both give "cotan-1".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

public class ACotan extends AbstractFunction implements MathFunction {

    public ACotan() {
        super(1, LeviathanFunctions.ontology().aCotan.stringValue());
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        try {
            final Literal aArg = assertNumericLiteral(theArgs[0]);
            // With double division, x = 0 gives Infinity and so pi/2 (about 1.5708), and x = 1
            // gives pi/4 (about 0.7854). Negative x gives a negative angle, so x = -1 gives -pi/4.
            return DrasatorValueFactory.instance().createLiteral(Math.atan(1d/aArg.doubleValue()));
        } catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        } catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String toString() {
        return "cotan-1";
    }

    @Override
    public String getOpString() {
        return toString();
    }
}
