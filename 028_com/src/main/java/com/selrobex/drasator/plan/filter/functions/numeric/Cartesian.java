/*
 * Computes the straight-line distance between two points given as numeric literals and returns it
 * as a double literal. Four arguments describe points in two dimensions, and six describe points
 * in three. The base class accepts four to six arguments, and internalEvaluate maps the count to
 * coordinates. A count of five, any non-numeric argument, or an ArithmeticException or
 * NumberFormatException while reading a coordinate yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Cartesian extends AbstractFunction implements MathFunction {
    /**
     * Create a new Cartesian operation.
     */
    public Cartesian() {
        super(Range.closed(4, 6), LeviathanFunctions.cartesian.toString());
    }

    private Cartesian(final Cartesian theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            Literal aX1;
            Literal aY1;
            Literal aZ1;
            Literal aX2;
            Literal aY2;
            Literal aZ2;
            switch(theArgs.length) {
                // Four arguments are read as x1, y1, x2, y2. The z values stay null, so the z
                // difference below is zero.
                case 4:
                    if (!assertNumericLiteral(theArgs[0]) || !assertNumericLiteral(theArgs[1])
                            || !assertNumericLiteral(theArgs[2]) || !assertNumericLiteral(theArgs[3])) {
                        return ValueOrError.Error;
                    }
                    aX1 = (Literal) theArgs[0];
                    aY1 = (Literal) theArgs[1];
                    aZ1 = null;
                    aX2 = (Literal) theArgs[2];
                    aY2 = (Literal) theArgs[3];
                    aZ2 = null;
                    break;
                // Six arguments are read as x1, y1, z1, x2, y2, z2, with the first point's three
                // coordinates before the second's.
                case 6:
                    if (!assertNumericLiteral(theArgs[0]) || !assertNumericLiteral(theArgs[1])
                            || !assertNumericLiteral(theArgs[2]) || !assertNumericLiteral(theArgs[3])
                            || !assertNumericLiteral(theArgs[4]) || !assertNumericLiteral(theArgs[5])) {
                        return ValueOrError.Error;
                    }
                    aX1 = (Literal) theArgs[0];
                    aY1 = (Literal) theArgs[1];
                    aZ1 = (Literal) theArgs[2];
                    aX2 = (Literal) theArgs[3];
                    aY2 = (Literal) theArgs[4];
                    aZ2 = (Literal) theArgs[5];
                    break;
                // A count of five passes the base class range check but lands here and is an
                // error.
                default:
                    return ValueOrError.Error;
            }
            final Double aXd = Literal.doubleValue(aX2) - Literal.doubleValue(aX1);
            final Double aYd = Literal.doubleValue(aY2) - Literal.doubleValue(aY1);
            // The z difference is taken first minus second, unlike x and y. This does not change
            // the result, since the difference is squared.
            final Double aZd = (aZ1 != null ? Literal.doubleValue(aZ1) - Literal.doubleValue(aZ2) : 0.0d);
            // Example: (0, 0, 3, 4) gives sqrt(9 + 16) = 5.0. (1, 2, 3, 4, 6, 3) gives differences
            // 3, 4 and 0, also 5.0.
            return ValueOrError.General.of(Values.literal(Math.sqrt(aXd * aXd + aYd * aYd + aZd * aZd)));
        } catch(ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "cartesian";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOpString() {
        return this.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cartesian copy() {
        return new Cartesian(this);
    }
}
