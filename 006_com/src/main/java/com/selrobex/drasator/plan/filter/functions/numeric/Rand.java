/*
 * Produces pseudo-random double literals from zero, one or two arguments that set the range of the
 * result. It is registered as RAND and under the Leviathan rnd name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Range;

import java.util.Random;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * RAND
 * 
 */
public final class Rand extends AbstractFunction
    implements MathFunction {

    /**
     * One unseeded generator per instance. With the singleton binding in NumericFunctions, every
     * evaluation draws from the same sequence.
     */
    private final Random mRandom;

    public Rand() {
        // Range.closed(0, 2) allows zero to two arguments, matching the three cases in
        // internalEvaluate.
        super(Range.closed(0, 2), "RAND", LeviathanFunctions.ontology().rnd.stringValue());

        mRandom = new Random();
    }

    @Override
    public String toString() {
        return "RAND";
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
        Literal aMax;
        // No arguments gives a value in [0, 1). One argument scales that value by max. Two
        // arguments give min + (max - min) * r, so min 5, max 10 and r = 0.5 yield 7.5.
        switch (theArgs.length) {
            case 0:
                return Values.literal(mRandom.nextDouble());
            case 1:
                aMax = assertNumericLiteral(theArgs[0]);
                return Values.literal(mRandom.nextDouble() * aMax.doubleValue());
            case 2:
                Literal aMin = assertNumericLiteral(theArgs[0]);
                aMax = assertNumericLiteral(theArgs[1]);

                return Values.literal(aMin.doubleValue() + ((aMax.doubleValue() - aMin.doubleValue()) * mRandom.nextDouble()));
            // Reached only if more than two arguments get past the arity range.
            default:
                throw new FunctionEvaluationException();
        }
    }

    @Override
    public String getOpString() {
        return "RAND";
    }
}
