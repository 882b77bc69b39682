/*
 * Rounds one literal up to the next whole number, keeping the numeric family of the input. Integer
 * datatypes pass through as xsd:integer, and doubles, floats and decimals are rounded in their own
 * type. Any other datatype is read as a long and tagged xsd:decimal. Only a literal is required up
 * front; an ArithmeticException or NumberFormatException while reading the value yields
 * ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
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

import java.math.RoundingMode;

public final class Ceil extends AbstractFunction implements MathFunction {

    /**
     * Create a new Ceil operation.
     */
    public Ceil() {
        super(1, "CEIL", XPathFunctions.ceil.toString(), Values.iri("http://www.w3.org/2003/11/swrlb#ceiling").toString());
    }

    /**
     * Builds the function over one argument expression, after this() sets up the argument count
     * and identifiers.
     */
    public Ceil(final Expression theArg) {
        this();
        mArgs = Lists.newArrayList(theArg);
    }

    private Ceil(final Ceil theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        try {
            if (!assertLiteral(theArgs[0])) {
                return ValueOrError.Error;
            }
            final Literal aArg = (Literal) theArgs[0];
            final Datatype aDatatype = aArg.datatype();
            final Value aResult;
            if (EvalUtil.isIntegerDatatype(aDatatype)) {
                // Whole numbers are already their own ceiling, so the long value is returned
                // unchanged; for example, 7 stays 7.
                aResult = Values.literal(Literal.longValue(aArg), Datatype.INTEGER);
            } else if (aDatatype == Datatype.DOUBLE) {
                // Example: 2.1 gives 3.0 and -2.1 gives -2.0, since Math.ceil rounds toward
                // positive infinity.
                aResult = Values.literal(Math.ceil(Literal.doubleValue(aArg)));
            } else if (aDatatype == Datatype.DECIMAL) {
                // The decimal is rounded up directly, with no double in between. Example: 2.1
                // gives 3.
                aResult = Values.literal(Literal.decimalValue(aArg).setScale(0, RoundingMode.CEILING));
            } else if (aDatatype == Datatype.FLOAT) {
                // Math.ceil works on a double, so the float is widened and the result cast back to
                // keep a float literal.
                aResult = Values.literal((float) Math.ceil(Literal.floatValue(aArg)));
            } else {
                aResult = Values.literal(Literal.longValue(aArg), Datatype.DECIMAL);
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
        return "CEIL";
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
    public Ceil copy() {
        return new Ceil(this);
    }
}
