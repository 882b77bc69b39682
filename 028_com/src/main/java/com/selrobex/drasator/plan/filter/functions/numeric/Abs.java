/*
 * Returns the absolute value of one numeric literal while keeping its numeric family. Doubles,
 * floats and decimals stay in their own type, and any other numeric datatype is read as a long.
 * The base class receives an argument count of one and three identifiers, among them the SWRL
 * built-in IRI. A non-numeric argument, or an ArithmeticException or NumberFormatException while
 * reading, yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public final class Abs extends AbstractFunction implements MathFunction {

    /**
     * Create a new Abs operation.
     */
    public Abs() {
        super(1, "ABS", XPathFunctions.abs.toString(), Values.iri("http://www.w3.org/2003/11/swrlb#abs").toString());
    }

    /**
     * Builds the function over one argument expression. The no-argument constructor must run
     * first, so the argument list is set afterwards.
     */
    public Abs(final Expression theArg) {
        this();
        mArgs = Lists.newArrayList(theArg);
    }

    /**
     * Used only by copy().
     */
    private Abs(final Abs theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!assertNumericLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            final Literal aArg = (Literal) theArgs[0];
            final Literal aResult;
            switch(aArg.datatype()) {
                case DOUBLE:
                    aResult = Values.literal(Math.abs(Literal.doubleValue(aArg)));
                    break;
                case DECIMAL:
                    // Decimals use BigDecimal.abs, so -2.50 gives 2.50 with no rounding through
                    // double.
                    aResult = Values.literal(Literal.decimalValue(aArg).abs());
                    break;
                case FLOAT:
                    // The float overload of Math.abs keeps the result a float, so -1.5f gives
                    // 1.5f.
                    aResult = Values.literal(Math.abs(Literal.floatValue(aArg)));
                    break;
                default:
                    // Any other numeric datatype is read as a long, and its result is tagged
                    // xsd:integer.
                    aResult = Values.literal(Math.abs(Literal.longValue(aArg)), Datatype.INTEGER);
                    break;
            }
            return ValueOrError.General.of(aResult);
        } catch(ArithmeticException | NumberFormatException e) {
            return ValueOrError.Error;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getOpString() {
        return toString();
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
    public Abs copy() {
        return new Abs(this);
    }
}
