/*
 * Computes the straight-line distance between two points and returns it as a double literal. The
 * points are given as x1, y1, x2, y2 for the plane, or as x1, y1, z1, x2, y2, z2 for space.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Range;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Euclidean distance between two points given in 2D (4 arguments) or 3D (6 arguments).</p>
 */
public class Cartesian extends AbstractFunction implements MathFunction {

    public Cartesian() {
        // The closed range 4 to 6 also admits five arguments. Those reach the switch's default
        // case and throw.
        super(Range.closed(4,6),
              LeviathanFunctions.ontology().cartesian.stringValue());
    }

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        try {

            Literal aX1,aY1,aZ1,aX2,aY2,aZ2;

            // With four arguments both z values stay null, which later makes the z difference
            // zero, so one formula serves both cases.
            switch (theArgs.length) {
                case 4:
                    aX1 = assertNumericLiteral(theArgs[0]);
                    aY1 = assertNumericLiteral(theArgs[1]);
                    aZ1 = null;
                    aX2 = assertNumericLiteral(theArgs[2]);
                    aY2 = assertNumericLiteral(theArgs[3]);
                    aZ2 = null;
                    break;
                case 6:
                    aX1 = assertNumericLiteral(theArgs[0]);
                    aY1 = assertNumericLiteral(theArgs[1]);
                    aZ1 = assertNumericLiteral(theArgs[2]);
                    aX2 = assertNumericLiteral(theArgs[3]);
                    aY2 = assertNumericLiteral(theArgs[4]);
                    aZ2 = assertNumericLiteral(theArgs[5]);
                    break;
                default:
                    throw new FunctionEvaluationException();
            }

            Double aXd = aX2.doubleValue() - aX1.doubleValue();
            Double aYd = aY2.doubleValue() - aY1.doubleValue();
            // The z difference is taken as z1 minus z2, the reverse of x and y, but squaring
            // removes the sign, so the distance is unaffected.
            Double aZd = aZ1 != null ? aZ1.doubleValue() - aZ2.doubleValue() : 0;

            // For example, (0,0) and (3,4) give sqrt(9 + 16 + 0) = 5.0, and (1,2,3) and (4,6,3)
            // also give 5.0.
            return DrasatorValueFactory.instance().createLiteral(Math.sqrt((aXd * aXd) + (aYd * aYd) + (aZd * aZd)));
        } catch (NumberFormatException e) {
            throw new FunctionEvaluationException(e);
        } catch (ArithmeticException e) {
            throw new FunctionEvaluationException(e);
        }
    }

    @Override
    public String toString() {
        return "cartesian";
    }

    @Override
    public String getOpString() {
        return toString();
    }
}
